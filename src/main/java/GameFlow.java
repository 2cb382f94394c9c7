/*
 * Runs the game's main loop and state machine: a background thread initializes assets, then
 * repeatedly ticks the current state, pumps events and paces frames to about 50 ms. States are
 * small integers held in static fields. A change is requested by writing nextState, and setState
 * applies it at the start of the next tick, first cleaning up for the state being left and then
 * setting up the state being entered, including where the top and bottom bars scroll to.
 * paintScreen draws whatever the current state needs. onCommand turns in-game events, such as
 * finishing a stage, into state requests. Every field is static, so the flow thread and the paint
 * callbacks read and write the same shared state without locking.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameFlow implements Runnable {
    // ==== Menu / transition flags ====
    public static int     storyY;                // vertical offset of the story/level texts
    /**
     * Read when returning to the menu to pick which node is selected, and by paintStory to pick
     * the title text. setState puts it back to 0 on each return to the menu.
     */
    public static byte menuMode        = 0;  // game mode: 0, 2, 3 or 4
    public static int  level           = 1;  // current level (1-based)
    public static int  stage           = 1;  // current screen within level
    public static int  currentState    = 0;  // active state
    /**
     * 0xff means no transition is pending. tick applies any other value on its next run, and
     * setState's bar switch also handles 255 as a target.
     */
    public static int  nextState      = 0xff;
    public static int  previousState  = 0xff;
    /**
     * Holds tickCount at the moment the current state was entered. The timers in states 6, 11 and
     * 15 are measured from it, and shifting it backwards makes those timers finish early.
     */
    public static int  stateStartTick = 0;

    public static boolean stopRequested = false;
    public static boolean initialized   = false;
    public static int     tickCount     = 0;
    /**
     * A percentage from 0 to 100 that initGame raises step by step and the intro progress bar
     * draws.
     */
    public static int     loadProgress  = 0;
    public static int     fpsFrames     = 0;
    public static long   fpsWindowStart = 0L;
    /**
     * Time the current intro or timed phase began. Leaving the settings state pushes it forward by
     * the time spent paused.
     */
    public static long   stateStartTime = 0L;
    public static long   pauseStartTime = 0L;
    /**
     * While this is set, a pending score reset is held back. When state 11 finishes, it also sets
     * needsName.
     */
    public static boolean hasPendingDialog = false;
    public static String  lastError     = null;
    public static String  playerName    = null;
    public static boolean needsName     = false;
    public static boolean demoMode      = false;
    public static String  demoMessage   = null;
    public static String  demoUrl       = null;
    public static boolean challengeHidden = false;
    public static boolean hasScores     = false;

    /**
     * Created on the first paint and then reused.
     */
    public static Font font = null;

    // ==== Flow thread ====

    public static final void startThread() { new Thread(new GameFlow()).start(); }

    /**
     * Yields until the canvas exists, then loads everything in initGame before entering the frame
     * loop. The loop only ends when stopRequested is set, after which the midlet is destroyed and
     * the platform is notified.
     */
    public final void run() {
        while (GameConfig.canvas == null) Thread.yield();
        stateStartTime = System.currentTimeMillis();
        initGame();
        while (!stopRequested) {
            long frameStart = System.currentTimeMillis();
            // An exception inside a frame is printed and the loop carries on, so one faulty frame
            // does not end the game.
            try {
                // tick runs only while initialized is false. Events and the frame counter are
                // handled on every pass.
                if (!initialized) tick();
                GameConfig.pumpEvents();
                GameConfig.frameCounter++;
            } catch (Exception ex) { ex.printStackTrace(); }
            // Sleeps for whatever remains of the 50 ms budget. For example, a 12 ms frame sleeps
            // 38 ms, while a 60 ms frame gives -10 and only yields, so slow frames are not made
            // even later.
            int remaining = (int)(50L - (System.currentTimeMillis() - frameStart));
            if (remaining < 0) { Thread.yield(); }
            else { try { Thread.sleep(remaining); } catch (Exception e) {} }
        }
        // Reached only after stopRequested is set, so the midlet is torn down from the flow thread
        // itself.
        GMIDlet.midlet.destroyApp(true);
        GMIDlet.midlet.notifyDestroyed();
    }

    // ==== Game tick dispatch ====

    public static final void tick() {
        // Counts ticks for every tick-based timer. A pending nextState is applied before anything
        // else, so the switch below always runs the newly entered state.
        tickCount++;

        // Apply pending state transition
        if (nextState != 0xff) setState(currentState, nextState);

        // Reset flag: clear all saved scores
        if (GameConfig.pendingReset && !hasPendingDialog) {
            // Clears input so the key that confirmed the reset does nothing further. It then
            // unlocks both tiers and fills all 16 best-time slots with the same default value.
            GameConfig.inputState = 0;
            GameUtil.secondTierUnlocked = true;
            GameUtil.firstTierUnlocked  = true;
            for (int i = 0; i < 16; i++) GameUtil.bestTimes[i] = 598999;
            // With every slot holding the default, the first empty slot index points past the last
            // slot.
            GameUtil.firstEmptySlot = 16;
            GameUtil.hasSlotStats   = true;
            GameUtil.hasTotalStats  = true;
            // Only in the menu state does the current menu node need to be reselected, so that it
            // shows the cleared scores.
            if (currentState == 1) MenuNavigator.selectNode(MenuNavigator.previousNode);
            GameConfig.pendingReset = false;
        }

        // Global overlay key: open settings
        if (isOverlayState() && (GameConfig.inputState & 0x4000) != 0) {
            // From gameplay, the goal zoom or state 4, key bit 0x4000 opens settings. Input is
            // cleared so the same press is not handled again by the settings menu.
            GameConfig.inputState = 0;
            nextState = 5;
            GMIDlet.stopSound();
            MenuNavigator.selectNode(MenuNavigator.settingsNode);
            HudPanel.highlighted = false;
        }

        switch (currentState) {
        // Busy-waits until 4 s have passed since stateStartTime, pumping events so that the intro
        // images are still painted meanwhile.
        case 0:
            // Intro: wait at least 4 seconds
            while (System.currentTimeMillis() - stateStartTime < 4000L) {
                GameConfig.pumpEvents();
                Thread.yield();
            }
            nextState = 1;
            // With only one language available, it is chosen without asking.
            if (Assets.languageNames.length == 1) Assets.currentLanguage = 0;
            // Language-dependent text and the renderer are loaded once a language is known, either
            // because it was already chosen (not 127) or because this is the full game. Otherwise
            // the menu opens without them.
            if (GMIDlet.fullGame || Assets.currentLanguage != 127) {
                Assets.loadLanguageStrings();
                Assets.loadTextTable(Assets.currentLanguage);
                TextRenderer.initRenderer();
                MenuNavigator.previousNode = MenuNavigator.backNode;
                Assets.localizedImages = null;
                break;
            }
            break;
        case 1: MenuNavigator.handleInput();   break;
        case 2: LevelController.updateFrame(); break;
        // A pause or result screen shown over a level. Key bits 0x2000 and 0x40 act as confirm,
        // and 0x4000 as back.
        case 3:
            GameUtil.syncScreenMode();
            Entity.updateAll();
            // In menuMode 4, confirming moves on to the results state 7.
            if (menuMode == 4) {
                if ((GameConfig.inputState & 0x2000) != 0 || (GameConfig.inputState & 0x40) != 0) {
                    nextState = 7;
                }
            } else if (menuMode == 3) {
                // In menuMode 3, confirming stops the sound and goes to the level-loading
                // transition 13, while back returns to the menu.
                if ((GameConfig.inputState & 0x2000) != 0 || (GameConfig.inputState & 0x40) != 0) {
                    GMIDlet.stopSound();
                    nextState = 13;
                } else if ((GameConfig.inputState & 0x4000) != 0) {
                    nextState = 1;
                }
                // Input is cleared on every tick in this mode, so a held key is not read twice.
                GameConfig.inputState = 0;
            } else {
                // Back and confirm may both be set on the same tick. Confirm is checked second, so
                // its nextState wins.
                if ((GameConfig.inputState & 0x4000) != 0) nextState = 1;
                if ((GameConfig.inputState & 0x2000) != 0 || (GameConfig.inputState & 0x40) != 0) {
                    if (previousState == 2 || previousState == 6) {
                        GMIDlet.stopSound();
                        // When onCommand marked the level as paused (stage 6, menuMode 2 or level
                        // 20), confirming reloads it through state 13. Otherwise play resumes in
                        // state 2 with the spawn count reset.
                        if (LevelController.isPaused) {
                            LevelController.isPaused = false;
                            nextState = 13;
                        } else { nextState = 2; LevelController.spawnCount = 0; }
                    } else { GMIDlet.stopSound(); nextState = 13; }
                    GameConfig.inputState = 0;
                }
            }
            break;
        case 4: break;
        case 5: MenuNavigator.handleInput(); break;
        case 6:
            // A goal item was reached: the camera closes in on the player, then the level ends
            // as at an exit (command 0).
            Camera.update();
            Entity.updateAll();
            // Waits until more than 20 ticks, about 1 s at 50 ms per frame, have passed since the
            // state was entered.
            if (tickCount - stateStartTick > 20) onCommand(0);
            break;
        case 7: LevelState.tick(); break;
        case 9: break;
        case 10:
            Entity.updateAll();
            // State 10 ends once the top bar has scrolled past barHeight toward the target
            // setState gave it, and then goes on to level loading in state 13.
            if (ScrollList.topBarHeight > GameConfig.barHeight) nextState = 13;
            break;
        case 11:
            // Moving the start tick 30 back makes the 30-tick hold below already expired.
            if (Options.skipNext) stateStartTick = tickCount - 30;
            if (tickCount - stateStartTick < 30) {
                // For the first 30 ticks, both bars are pinned just off screen so that their sweep
                // starts from the edges after the hold.
                ScrollList.topBarHeight = -GameConfig.barHeight;
                ScrollList.bottomBarY   = GameConfig.screenHeight + GameConfig.barHeight;
            }
            Entity.updateAll();
            // onCommand ignores the -1 here. In state 11 it always moves to results, and it
            // advances the level unless skipNext was set.
            if (ScrollList.topBarHeight > GameConfig.barHeight) onCommand(-1);
            break;
        case 13:
            // Once the bars have swept past, onCommand loads the level and moves on to state 14 or
            // to gameplay, depending on menuMode.
            if (ScrollList.topBarHeight > GameConfig.barHeight) onCommand(-1);
            HudPanel.highlighted = true;
            break;
        case 14:
            if (GameConfig.inputState != 0) {
                GameConfig.inputState = 0;
                // Any key leaves the story screen. getDefaultMode returns 2, so both paths start
                // gameplay.
                if (Options.skipNext) { nextState = 2; break; }
                nextState = getDefaultMode(level);
            }
            break;
        case 15:
            // Measured before the skip below, so the jump only takes effect on the next tick.
            int elapsed = tickCount - stateStartTick;
            if ((GameConfig.inputState & 0x40) != 0 || (GameConfig.inputState & 0x2000) != 0) {
                GameConfig.inputState = 0;
                // Pressing confirm before tick 70 jumps ahead 70 ticks. For example, at tick 30
                // the next tick reads about 101, so the blinking prompt appears. A later press, or
                // back at any time, jumps 170 ticks, which passes the 170 limit on the next tick.
                stateStartTick -= (elapsed < 70) ? 70 : 170;
            } else if ((GameConfig.inputState & 0x4000) != 0) {
                stateStartTick -= 170;
            }
            if (elapsed >= 170) {
                // The text is wrapped once, on leaving, so that the following state can scroll it.
                nextState = 16;
                ScrollList.lines = GMIDlet.wrapText(Assets.texts[63],
                    ScrollList.textWidth, 0);
            }
            break;
        case 16:
            // Called on every tick while in state 16.
            GameUtil.setPendingFlag();
            break;
        }
    }

    // ==== Paint dispatch ====

    public static final void paintScreen(Graphics g) {
        // Font.getFont(64, 1, 0) asks MIDP for a proportional, bold, medium-sized font.
        if (font == null) {
            font = Font.getFont(64, 1, 0);
        }

        switch (currentState) {
        case 0:
            // Depending on how long the intro has run, draws the two intro images or the loading
            // bar.
            paintIntroInterrupted(g);
            break;

        case 1:
            GameUtil.drawLoadingScreen(g);
            MenuNavigator.paint(g);
            break;

        case 2:
            // Gameplay
            LevelController.render(g);
            paintCorners(g, 4);
            break;

        case 3:
            // getDefaultMode returns 2, so the level background, entities and bars are drawn under
            // the label.
            if (getDefaultMode(level) != 4) {
                Options.drawBackground(g);
                Entity.renderAll(g);
                ScrollList.drawBars(g);
            }
            if (menuMode == 4) {
                GameUtil.drawLevelLabel(66, GameConfig.centerX, 25, 1, 5, 1, g);
                // Mask 1 draws only the bottom-left icon, while mask 48 in the other branch draws
                // the left and right indicator labels.
                paintCorners(g, 1);
            } else {
                GameUtil.drawLevelLabel(141, GameConfig.centerX, 25, 1, 5, 1, g);
                paintCorners(g, 48);
            }
            break;

        case 4:
            paintCorners(g, 4);
            break;

        case 5:
            // Settings menu
            if (!MenuNavigator.dirty && !MenuNavigator.needsRedraw) return;
            if (MenuNavigator.needsRedraw) LevelController.render(g);
            MenuNavigator.paint(g);
            paintCorners(g, 3);
            break;

        case 6:
            LevelController.render(g);
            paintCorners(g, 4);
            break;

        case 7:
            LevelState.render(g);
            paintCorners(g, 1);
            break;

        case 9:
            paintCorners(g, 9);
            break;

        case 10:
        case 11:
            // Renders the level behind the bars only when it was just being played, in state 2 or
            // 6.
            if (previousState == 2 || previousState == 6) LevelController.render(g);
            paintCorners(g, 4);
            break;

        case 13:
            ScrollList.drawBars(g);
            // The story text appears only after the top bar has passed barHeight, once the sweep
            // has uncovered the middle of the screen.
            if (ScrollList.topBarHeight > GameConfig.barHeight) {
                paintStory(g);
            }
            break;

        case 14:
            paintStory(g);
            break;

        case 15:
            // Final screen
            g.setColor(0x000000);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            {
                int dt = tickCount - stateStartTick;
                // The heading label switches from 167 to 168 at tick 40.
                if (dt < 40) {
                    GameUtil.drawLevelLabel(167, GameConfig.centerX, GameConfig.barHeight >> 1, 1, 5, 1, g);
                } else {
                    GameUtil.drawLevelLabel(168, GameConfig.centerX, GameConfig.barHeight >> 1, 1, 5, 1, g);
                }
                // From tick 60 on, the wrapped text is drawn line by line, starting just above
                // barHeight.
                if (dt >= 60) {
                    String[] txt = GMIDlet.wrapText(Assets.texts[169],
                        ScrollList.textWidth + 24, 0);
                    int y = GameConfig.barHeight - 6;
                    for (int k = 0; k < txt.length; k++) {
                        TextRenderer.drawString(0, txt[k], GameConfig.centerX, y, 17);
                        y += TextRenderer.lineHeight(0);
                    }
                }
                // From tick 70 on, the bottom text blinks: it is shown while tickCount mod 8 is 0
                // to 5, so 6 of every 8 ticks.
                if (dt >= 70 && tickCount % 8 < 6) {
                    String[] txt2 = GMIDlet.wrapText(Assets.texts[170],
                        ScrollList.textWidth + 24, 0);
                    int y2 = GameConfig.screenHeight - (GameConfig.barHeight >> 1);
                    for (int k = 0; k < txt2.length; k++) {
                        TextRenderer.drawString(0, txt2[k], GameConfig.centerX, y2, 17);
                        y2 += TextRenderer.lineHeight(0);
                    }
                }
            }
            paintCorners(g, 9);
            break;
        }

        // FPS overlay
        if (GMIDlet.showFps != 0) {
            // Counts painted frames in a window that restarts after each second. The count is
            // cleared when the window restarts, and a black strip 16 px high is drawn at the
            // bottom edge.
            fpsFrames++;
            if (System.currentTimeMillis() > fpsWindowStart + 1000L) {
                fpsWindowStart = System.currentTimeMillis();
                fpsFrames = 0;
            }
            g.setColor(0x000000);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.fillRect(0, GameConfig.screenHeight - 16, GameConfig.screenWidth, 16);
        }
    }

    // ==== State transition ====

    public static final void setState(int transition, int target) {
        // tick calls this with the old state as transition and nextState as target, so the two
        // switches below handle leaving and entering respectively. currentState is taken from
        // nextState, so both must agree.
        previousState = currentState;
        currentState  = nextState;
        nextState     = 0xff;
        stateStartTick = tickCount;
        HudPanel.setupLayout();

        // Cleanup for the state being left: leaving the intro frees the two intro images, and
        // leaving the menu frees images 2 and 1.
        switch (transition) {
        case 0:
            Assets.releaseImage(15);
            Assets.releaseImage(16);
            break;
        case 1:
            Assets.releaseImage(2);
            Assets.releaseImage(1);
            break;
        case 5:
            // Time spent in settings is added to both start times, so it does not count. For
            // example, pausing at 10000 ms and resuming at 13500 ms moves both forward by 3500.
            LevelController.levelStartTime += System.currentTimeMillis() - pauseStartTime;
            stateStartTime += System.currentTimeMillis() - pauseStartTime;
            break;
        }

        // Additional handling per new state
        switch (target) {
        // Entering the menu clears entities, resets the camera and reloads the sprite sheet and
        // image 1 before choosing which menu node to show.
        case 1:
            // Back to menu
            Entity.recycleAll();
            Camera.currentX = GameConfig.cameraStartX;
            Camera.currentY = GameConfig.cameraStartY;
            GameConfig.inputState = 0;
            Assets.loadSpriteSheet();
            Assets.getImage(1);
            // Coming from the pause or result screen, the node depends on the mode that was being
            // played. Otherwise the choice depends on the previous node, results or the name
            // prompt.
            if (transition == 3) {
                if (menuMode == 2) MenuNavigator.selectNode(MenuNavigator.resultNode);
                else if (menuMode == 4) MenuNavigator.selectNode(MenuNavigator.challengeNode);
                else if (menuMode == 0) MenuNavigator.selectNode(MenuNavigator.levelListNode);
                else MenuNavigator.selectNode(MenuNavigator.soundNode);
            } else {
                if (MenuNavigator.previousNode == MenuNavigator.rootNode)
                    MenuNavigator.selectNode(MenuNavigator.rootNode);
                else if (MenuNavigator.previousNode == MenuNavigator.backNode)
                    MenuNavigator.selectNode(MenuNavigator.backNode);
                else if (menuMode == 2 && transition == 7)
                    MenuNavigator.selectNode(MenuNavigator.resultNode);
                else if (menuMode == 4 && transition == 7)
                    MenuNavigator.selectNode(MenuNavigator.challengeNode);
                else if (needsName) {
                    // An empty or missing player name opens the name entry command, and an
                    // existing name runs the other command.
                    if (playerName == null || playerName.equals(""))
                        { MenuNavigator.selectNode(MenuNavigator.mediumNode); MenuNavigator.runCommand(25); }
                    else { MenuNavigator.selectNode(MenuNavigator.quitNode); MenuNavigator.runCommand(26); }
                } else MenuNavigator.selectNode(MenuNavigator.mainNode);
            }
            // After the results of level 17 in mode 0, this overrides the node chosen above and
            // runs command 17.
            if (menuMode == 0 && transition == 7 && level == 17) {
                MenuNavigator.selectNode(MenuNavigator.mediumNode);
                MenuNavigator.runCommand(17);
            }
            // The mode is reset only after all the choices above, since they read it.
            menuMode = 0;
            GameUtil.recomputeStats();
            break;
        case 2:
            // Gameplay
            if (transition == 3) LevelController.resetEntities();
            break;
        case 3:
            // Entering the pause screen from gameplay stops the player with animation 9 and zeroes
            // the velocity of every enemy, so nothing drifts behind the overlay.
            if (transition == 2) {
                if (LevelController.player != null) {
                    Entity.setAnimation(LevelController.player, 9);
                    LevelController.player.velX = 0;
                }
                for (Entity e = Entity.activeHead; e != null; e = e.next) {
                    if (LevelController.isEnemyType(e.type)) { e.velX = 0; e.velY = 0; }
                }
            }
            GameUtil.syncScreenMode();
            break;
        case 5:
            // Settings
            MenuNavigator.selectNode(MenuNavigator.settingsNode);
            // Recorded so that leaving settings can subtract the paused time.
            pauseStartTime = System.currentTimeMillis();
            break;
        case 7:
            LevelState.evaluateResults();
            break;
        case 16:
            Entity.recycleAll();
            break;
        case 13:
            loadProgress = 0;
            break;
        }

        switch (target) {
        case 3:
            // Bar targets for the state being entered. States 3 and 6 bring both bars in to
            // halfScreenPad from their edges.
            ScrollList.topTarget    = ScrollList.halfScreenPad;
            ScrollList.bottomTarget = GameConfig.screenHeight - ScrollList.halfScreenPad;
            break;
        case 10: case 11:
            // The top bar aims near the bottom and the bottom bar near the top, so they cross the
            // screen. States 10, 11 and 13 wait for the top bar to pass barHeight.
            ScrollList.topTarget    = GameConfig.screenHeight - (GameConfig.barHeight >> 1);
            ScrollList.bottomTarget = GameConfig.barHeight >> 1;
            if (LevelController.stage != 7 && menuMode != 2 && menuMode != 4 && menuMode != 3
                && getDefaultMode(level) != 4 && level != 20 && level != 16 && LevelController.player.frame != 10) {
                Entity.setAnimation(LevelController.player, 1);
            }
            break;
        case 13: case 14:
            ScrollList.topTarget    = GameConfig.screenHeight - (GameConfig.barHeight >> 1);
            ScrollList.bottomTarget = GameConfig.barHeight >> 1;
            break;
        case 6:
            ScrollList.topTarget    = ScrollList.halfScreenPad;
            ScrollList.bottomTarget = GameConfig.screenHeight - ScrollList.halfScreenPad;
            // The half box width is shifted left by 8, so 5120 is 20 in the same units. Example:
            // box width 16 gives 8 << 8 = 2048, plus 5120 = 7168 added to posX.
            Camera.setTarget(LevelController.player.posX
                + (Assets.entityBoxW[LevelController.player.type] >> 1 << 8) + 5120,
                LevelController.player.posY);
            break;
        case 0: case 4: case 7: case 255:
            ScrollList.topTarget    = 0;
            ScrollList.bottomTarget = GameConfig.screenHeight;
            break;
        case 1:
            ScrollList.topTarget    = 0;
            ScrollList.bottomTarget = GameConfig.screenHeight;
            break;
        case 2:
            // On level 6 with skipNext set, the bar targets are left as they were.
            if (level != 6 || !Options.skipNext) {
                ScrollList.topTarget    = 0;
                ScrollList.bottomTarget = GameConfig.screenHeight;
            }
            break;
        }
        // Runs after every transition, so that images unused by the new state are freed and the
        // screen mode matches it.
        Assets.releaseUnusedImages();
        GameUtil.syncScreenMode();
    }

    public static final boolean isOverlayState() {
        // Gameplay, the goal zoom and state 4 are the states in which the settings key is handled.
        return currentState == 4 || currentState == 6 || currentState == 2;
    }

    // ==== Command handlers ====

    public static final void onCommand(int cmd) {
        // The meaning of cmd depends on the current state, and states not listed ignore it. Like
        // the other handlers, this only sets nextState, and tick applies it on its next run.
        switch (currentState) {
        case 2:
        case 6:
            switch (cmd) {
            case 2:
                // Marks the level so that confirming the pause screen reloads it through state 13
                // instead of resuming.
                if (LevelController.stage == 6 || menuMode == 2 || level == 20) LevelController.isPaused = true;
                nextState = 3;
                // In menuMode 4, the HUD offset is fixed to the score at the moment of pausing.
                if (menuMode == 4) HudPanel.offset = LevelController.score;
                break;
            case 4: nextState = 6; break;
            case 0:
            case 1:
                // Skipped when a stage or level end is already pending, so the counters are only
                // added once. levelScore is overwritten; the other counters add up across stages.
                if (nextState != 11 && nextState != 10) {
                    LevelState.elapsedTime += System.currentTimeMillis() - LevelController.levelStartTime;
                    LevelController.timerStarted = false;
                    LevelState.doneCount  += LevelController.coins;
                    LevelState.totalCount += LevelController.spawnBudget;
                    LevelState.shotCount  += LevelController.deaths;
                    LevelState.hitShots   += LevelController.stompCount;
                    LevelState.levelScore  = LevelController.score;
                    LevelState.bonusCount += LevelController.kills;
                    LevelState.hitCount   += LevelController.cannonCount;
                    if (cmd == 1) {
                        stage++;
                        // cmd 1 finishes a stage, counts it and goes to state 10. cmd 0 finishes
                        // the level and goes to state 11.
                        nextState = 10;
                    } else nextState = 11;
                }
                break;
            case 3:
                // cmd 3 moves to state 9, whose tick does nothing.
                nextState = 9;
                break;
            }
            break;

        case 4:
            switch (cmd) {
            case 0:
                GameConfig.inputState = 0;
                nextState = 11;
                // Leaving state 4 by level end or by going to the menu frees the scroll map image.
                // Pausing with cmd 2 keeps it.
                Assets.releaseImage(ScrollMap.imageSlot);
                break;
            case 1:
                GameConfig.inputState = 0;
                nextState = 1;
                Assets.releaseImage(ScrollMap.imageSlot);
                break;
            case 2:
                GameConfig.inputState = 0;
                nextState = 3;
                break;
            }
            break;

        case 7:
            // Results of level 17 in mode 0 lead to the final screen, state 15.
            if (menuMode == 0 && level == 17) {
                nextState = 15;
            } else {
                // After a finished level, play continues to the next level's transition unless a
                // name is needed, in which case the menu opens. Results reached any other way keep
                // the current state.
                if (previousState == 11 && !needsName) nextState = 13;
                else if (previousState == 11) nextState = 1;
            }
            break;

        case 11:
            // A pending dialog at level end means the menu should ask for a name afterwards.
            if (hasPendingDialog) needsName = true;
            // With skipNext set, the same level is kept and only the flag is cleared. Otherwise
            // the level advances and the stage restarts at 1.
            if (Options.skipNext) {
                nextState = 7;
                Options.skipNext = false;
            } else {
                nextState = 7;
                LevelController.pendingTransition = level;
                LevelController.pendingTransition = 0;
                Options.skipNext = false;
                level++;
                stage = 1;
            }
            break;

        case 13:
            // Modes 0 and 4 show the story screen (state 14) after loading and wait for a key.
            // Other modes start play at once.
            switch (menuMode) {
            case 0:
            case 4:
                LevelController.loadLevel(level, stage);
                nextState = 14;
                break;
            default:
                LevelController.loadLevel(level, stage);
                nextState = 2;
                break;
            }
            break;
        }
    }

    public static final int getDefaultMode(int lv) {
        // Returns 2 whatever level is passed, so every caller gets gameplay state 2.
        return 2;
    }

    // ==== Initialization ====

    public static final void initGame() {
        // The two intro images are loaded first so that they can be shown during the rest of
        // loading. Each pumpEvents call lets the screen repaint with the latest loadProgress.
        Assets.getImage(15);
        stateStartTime = System.currentTimeMillis();
        GameConfig.pumpEvents();
        Assets.getImage(16);
        GameConfig.pumpEvents();
        Assets.loadSpriteSheet();
        GameConfig.pumpEvents();
        Assets.getImage(1);
        GameConfig.pumpEvents();
        Assets.getImage(3);
        GameConfig.pumpEvents();
        // The progress values are fixed milestones, not measured work, and they are only ever
        // raised.
        loadProgress = 15;
        GameConfig.pumpEvents();

        // Initialize all subsystems
        ScrollMap.yieldCpu();      Camera.yieldCpu();
        ScrollList.yieldThread();  loadProgress = 25;
        GameConfig.pumpEvents();
        loadProgress = 35;
        GameConfig.pumpEvents();
        Entity.yieldThread();
        HudPanel.yieldThread();    MenuNavigator.idle();
        Assets.yieldThread();      loadProgress = 45;
        GameConfig.pumpEvents();
        LevelController.yieldCpu(); LevelState.yieldCpu();
        Options.loadOptions();      GameUtil.yieldThread();
        loadProgress = 60;         GameConfig.pumpEvents();
        Assets.loadEntityData();   loadProgress = 70;
        GameConfig.pumpEvents();   Assets.loadLanguageStrings();
        GameConfig.pumpEvents();   GameConfig.pumpEvents();
        Assets.loadFontData();     loadProgress = 80;
        GameConfig.pumpEvents();

        try {
            // Any failure while opening or checking the "/m" resource is ignored, so loading
            // always goes on.
            DataInputStream s = GameUtil.openResourceStream("/m");
            GMIDlet.verifyStream(s); s.close();
        } catch (Exception e) {}
        GameConfig.pumpEvents();

        // The record store name has to be set before the stats are loaded from it and before the
        // menu is built from them.
        GameUtil.setRecordStoreName("potciiim");
        GameUtil.deserializeStats(GameUtil.loadStats());
        MenuNavigator.buildMenu(true);
        loadProgress = 90;         GameConfig.pumpEvents();
        loadProgress = 100;        GameConfig.pumpEvents();
    }

    // ==== Paint helpers ====

    private static final void paintIntroInterrupted(Graphics g) {
        // Time since stateStartTime picks the phase: image 15 before 2 s, image 16 before 4 s, and
        // then the loading bar.
        long elapsed = System.currentTimeMillis() - stateStartTime;

        // Clear the screen to white
        g.setColor(0xffffff);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        if (elapsed < 2000L) {
            // First 2 seconds: image 15 centered
            g.setColor(0xffffff);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            if (Assets.images[15] != null)
                g.drawImage(Assets.images[15], GameConfig.centerX, GameConfig.barHeight, Graphics.HCENTER | Graphics.VCENTER);
        } else if (elapsed >= 2000L && elapsed < 4000L) {
            // Next 2 seconds: image 16 centered
            if (Assets.images[16] != null)
                g.drawImage(Assets.images[16], GameConfig.centerX, GameConfig.barHeight, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // After showing both images, show the loading progress bar
            int margin = GameConfig.screenWidth >> 3;
            int barY   = GameConfig.screenHeight - margin;
            int barW   = GameConfig.screenWidth - (margin << 1);
            // Horizontal margins are an eighth of the width. For example, width 176 gives margin
            // 22, bar width 132, and a fill of 132 * 60 / 100 = 79 at 60 percent.
            int fillW  = barW * loadProgress / 100;
            g.setColor(0);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setColor(0xc00000);
            g.fillRect(margin, barY, fillW, 3);
            g.setColor(0xff8080);
            g.drawLine(margin, barY, margin + barW - 1, barY);
        }
    }

    /**
     * Draws the level-intro screen used by states 13 and 14: the bars and progress, a title or
     * story depending on menuMode, and a prompt at the bottom.
     */
    public static final void paintStory(Graphics g) {
        ScrollList.drawBars(g);
        GameUtil.drawProgressBar(g);
        if (menuMode == 0) {
            if (!Options.skipNext) {
                // A small offset scaled to the screen height. For example, height 208 gives 5.
                int off = GameConfig.screenHeight * 5 / 208;
                int y = storyY + off;
                // Story and level-name texts are indexed from 91 and 41 by the 1-based level, so
                // level 1 uses entries 91 and 41.
                String[] lines = GMIDlet.wrapText(Assets.texts[91 + (level - 1)], GameConfig.screenWidth - 16, 0);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                for (int i = 0; i < lines.length; i++) {
                    TextRenderer.drawString(0, lines[i], GameConfig.centerX, y, 17);
                    y += TextRenderer.lineHeight(0);
                }
                String levelName = Assets.texts[41 + (level - 1)];
                // Stages after the first are appended to the name. For example, stage 2 adds "-2".
                if (stage > 1) levelName = levelName + "-" + stage;
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // The shift applies to the whole difference, so the name sits halfway between
                // barHeight and the bottom storyY line. For example, height 208, storyY 20 and
                // barHeight 40 give 208 - 20 - 74 + 5 = 119.
                TextRenderer.drawString(0, levelName, GameConfig.centerX,
                    GameConfig.screenHeight - storyY - (GameConfig.screenHeight - storyY - GameConfig.barHeight >> 1) + off, 17);
            } else {
                // With skipNext set, only a label chosen by scratchCount is drawn at storyY.
                GameUtil.drawLevelLabel(LevelController.scratchCount, GameConfig.centerX, storyY, 1, 5, 1, g);
            }
        } else if (menuMode == 3) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            TextRenderer.drawString(0, Assets.texts[67] + " " + level, GameConfig.centerX, storyY, 17);
        } else if (menuMode == 2) {
            GameUtil.drawLevelLabel(30 + (level - 1), GameConfig.centerX, storyY, 1, 5, 1, g);
        } else if (menuMode == 4) {
            GameUtil.drawLevelLabel(37 + (level - 1), GameConfig.centerX, storyY, 1, 5, 1, g);
        }
        if (currentState == 14) {
            // On the story screen the prompt blinks, showing 6 of every 8 ticks. Other states draw
            // a steady label instead.
            if (tickCount % 8 < 6)
                GameUtil.drawLevelLabel(120, GameConfig.centerX, GameConfig.screenHeight - storyY, 1, 5, 1, g);
        } else {
            GameUtil.drawLevelLabel(119, GameConfig.centerX, GameConfig.screenHeight - storyY, 1, 5, 1, g);
        }
    }

    /**
     * Each bit of mask draws one corner item. Image 13 is drawn offset under a small clip, so only
     * one region of it shows, and it is loaded on first use if missing.
     */
    public static final void paintCorners(Graphics g, int mask) {
        // Bit 0: bottom-left icon from image 13
        if ((mask & 1) != 0) {
            // The clip is a 10x9 box at x 1 and y height - 10. Drawing the image at x -21 and y
            // height - 21 shows its columns 22 to 31 and rows 11 to 19.
            g.setClip(1, GameConfig.screenHeight - 9 - 1, 10, 9);
            if (Assets.images[13] == null) Assets.getImage(13);
            g.drawImage(Assets.images[13], -21, GameConfig.screenHeight - 9 - 1 - 11, 0);
        }
        // Bit 1: bottom-right icon from image 13
        if ((mask & 2) != 0) {
            // The clip is a 10x8 box in the bottom-right corner, and the image offset shows the
            // image's region starting at column 33, row 1.
            g.setClip(GameConfig.screenWidth - 10 - 1, GameConfig.screenHeight - 8 - 1, 10, 8);
            if (Assets.images[13] == null) Assets.getImage(13);
            g.drawImage(Assets.images[13], GameConfig.screenWidth - 10 - 1 - 33, GameConfig.screenHeight - 8 - 1 - 1, 0);
        }
        // Bit 2: small bottom-right icon from image 13
        if ((mask & 4) != 0) {
            // The clip is a 6x3 box in the bottom-right corner, showing the image's region
            // starting at column 28, row 23.
            g.setClip(GameConfig.screenWidth - 6 - 1, GameConfig.screenHeight - 3 - 1, 6, 3);
            if (Assets.images[13] == null) Assets.getImage(13);
            g.drawImage(Assets.images[13], GameConfig.screenWidth - 6 - 1 - 28, GameConfig.screenHeight - 3 - 1 - 23, 0);
        }
        // Bit 3: label 148 at bottom-right
        if ((mask & 8) != 0)
            GameUtil.drawLevelLabel(148, GameConfig.screenWidth - 2, GameConfig.screenHeight - 12, 1, 5, 2, g);
        // Bit 4: left indicator at bottom-left
        if ((mask & 16) != 0)
            GameUtil.drawLevelLabel(142, 1, GameConfig.screenHeight - 20, 1, 5, 0, g);
        // Bit 5: right indicator at bottom-right
        if ((mask & 32) != 0)
            GameUtil.drawLevelLabel(143, GameConfig.screenWidth - 1, GameConfig.screenHeight - 20, 1, 5, 2, g);
    }
}
