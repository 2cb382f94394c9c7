/*
 * Drives the game through whole levels from the tests: each test loads a level the way the menu
 * commands do, moves the player by setting its position or pressing keys on the canvas, and runs
 * frames through the Harness loop. Results are read straight off the game's static state:
 * GameFlow.currentState, the LevelController counters and the active entity list. The @Before hook
 * returns to the main menu, so every test starts from the same screen. States are checked by
 * number: 2 is play, 3 the death screen, 7 the results and 14 the screen that waits for fire
 * before play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Play through LevelController.loadLevel and updateFrame, reached as the game reaches them: the
 * story state 13 loads the level, and each frame's tick runs updateFrame with the keys the canvas
 * has set.
 */
public class LevelTest extends Harness {
    @Before
    public void menu() {
        backToMainMenu();
    }

    /** Loads level (story mode 0 or challenge mode 4) as command 5, 6 or 14 does, and starts play. */
    static void play(int level, int mode) {
        // The level is chosen by setting GameFlow fields and asking for state 13, the state that
        // loads the level; stage 1 is the level's first part.
        GameFlow.menuMode = (byte) mode;
        GameFlow.level = level;
        GameFlow.stage = 1;
        GameFlow.nextState = 13;
        frames(1);
        untilState(14, 2);
        // Fire is only pressed when the waiting screen shows; untilState also accepts 2 if play
        // has already begun.
        if (GameFlow.currentState == 14) key(FIRE);
        untilState(2, 2);
    }

    static void untilState(int a, int b) {
        // Gives up after 300 frames and then fails, with the state reached in the message.
        for (int i = 0; i < 300 && GameFlow.currentState != a && GameFlow.currentState != b; i++) frames(1);
        assertTrue("state " + GameFlow.currentState, GameFlow.currentState == a || GameFlow.currentState == b);
    }

    static Entity player() {
        return LevelController.player;
    }

    /** Puts the player standing on the ground (row 17 of a road level) at x pixels. */
    static void standAt(int x) {
        // Positions are 8.8 fixed point, so pixels are shifted left by 8.
        player().posX = x << 8;
        // Row 17's top is 272 pixels down, so the player's position is set 38 pixels above it, at
        // 234.
        player().posY = 17 * 16 - 38 << 8;
        player().velX = player().velY = 0;
        // Snapping the camera at once avoids frames of catch-up scrolling; snapTo also clamps the
        // camera to the map bounds.
        Camera.snapTo(player().posX, player().posY);
    }

    static int count(int type) {
        int n = 0;
        // Dead entities may stay on the list until Entity.updateAll unlinks them, so only live
        // ones are counted.
        for (Entity e = Entity.activeHead; e != null; e = e.next) if (e.type == type && e.alive) n++;
        return n;
    }

    @Test
    public void newGameShowsTheStoryThenLevelOneWithTheCameraOnThePlayer() {
        // With hasSlotStats cleared, updateButtons rebuilds the menu so that text id 7 can be
        // chosen.
        GameUtil.hasSlotStats = false;
        MenuNavigator.updateButtons();
        choose(7);
        untilState(14, 14);
        assertEquals(1, GameFlow.level);
        assertEquals(0, LevelController.stage);
        assertNotNull(player());
        key(FIRE);
        frames(1);
        assertEquals(2, GameFlow.currentState);
        hold(RIGHT, 30);
        // selectLevel sets the camera's lower X bound to viewOffsetX, so any larger value means
        // the camera has scrolled right with the player.
        assertTrue("camera follows", Camera.currentX > GameConfig.viewOffsetX);
        assertEquals(256, HudPanel.healthTarget);
    }

    @Test
    public void playerWalksJumpsAndCrouches() {
        play(1, 0);
        int x = player().posX;
        hold(RIGHT, 6);
        assertTrue(player().posX > x);
        assertEquals(1, player().flip);
        frames(20);
        int y = player().posY;
        // Keypad '2' maps to bit 1 << 3 = 0x8, the same bit as the UP game action; pressing it
        // without a release keeps the bit set for the whole jump.
        GameConfig.canvas.keyPressed('2');
        frames(4);
        assertTrue("rises", player().posY < y - (20 << 8));
        GameConfig.canvas.keyReleased('2');
        frames(30);
        assertEquals("lands", y, player().posY);
        hold(DOWN, 3);
        // The test expects crouching to change the shared box-height table entry for type 0, not a
        // per-entity copy.
        assertEquals(2, player().frame);
        assertEquals("crouching halves the box", 19, Assets.entityBoxH[0]);
    }

    @Test
    public void runningIntoAGuardBeatsItAndItsCoinIsCounted() {
        play(1, 0);
        Entity guard = Entity.findByType(35);
        standAt((guard.posX >> 8) - 60);
        // One held frame per step, for at most 60 steps; frame 253 is the beaten frame, the same
        // one beatWave skips.
        for (int i = 0; i < 60 && guard.frame != 253; i++) hold(RIGHT, 1);
        assertEquals("beaten", 253, guard.frame);
        Entity coin = Entity.findByType(5);
        assertNotNull("drops a coin", coin);
        int score = LevelController.score;
        frames(10);
        standAt((coin.posX >> 8) - 4);
        // The player is placed 4 pixels left of the coin and 20 pixels above it, so the pickup
        // happens during the next frames.
        player().posY = coin.posY - (20 << 8);
        frames(10);
        assertEquals(1, LevelController.coins);
        assertEquals(score + 10, LevelController.score);
    }

    @Test
    public void aGuardHurtsThePlayer() {
        play(16, 0);
        Entity guard = Entity.findByType(1);
        standAt((guard.posX >> 8) - 40);
        // The player stands 40 pixels to the left, so a flip of -1 turns the guard toward it; auxB
        // is the health, 100 when full.
        guard.flip = -1;
        for (int i = 0; i < 200 && player().auxB == 100; i++) frames(1);
        assertTrue(player().auxB < 100);
    }

    @Test
    public void aDiveBreaksACrate() {
        play(1, 0);
        Entity crate = Entity.findByType(10);
        standAt(crate.posX >> 8);
        player().posY -= 60 << 8;
        frames(3);
        // Holding DOWN while in the air, 60 pixels above the crate, starts the dive.
        hold(DOWN, 2);
        for (int i = 0; i < 30 && crate.frame != 2; i++) frames(1);
        assertEquals(2, crate.frame);
        frames(20);
        assertTrue("gone", !crate.alive || crate.type != 10);
        // The coin either still lies in the level or has already been collected, so exactly one of
        // the two counts holds it.
        assertEquals("its coin", 1, count(5) + LevelController.coins);
    }

    @Test
    public void eachLevelKindsHazardAppearsAndActs() {
        play(2, 0);
        assertEquals(1, LevelController.stage);
        frames(80);
        // State 69 marks a type-22 entity that is falling as a stone; the stone hazard needs some
        // frames to start.
        Entity stone = Entity.findByType(22);
        while (stone != null && stone.state != 69) stone = stone.next;
        assertNotNull("falling stones", stone);

        play(4, 0);
        assertEquals(2, LevelController.stage);
        frames(60);
        Entity rock = Entity.findByType(107);
        assertNotNull("thrown rocks", rock);
        assertTrue(rock.velX < 0);

        play(5, 0);
        assertEquals(4, LevelController.stage);
        frames(5);
        Entity wall = Entity.findByType(127);
        // 15360 is 60 pixels in 8.8, the value of GameConfig.spawnOffsetX, so the wall must start
        // within 60 pixels behind the player.
        assertTrue("chases from behind", wall.posX >= player().posX - 15360 && wall.posX < player().posX);

        play(6, 0);
        assertEquals(5, LevelController.stage);
        Entity flood = Entity.findByType(127);
        int y = flood.posY;
        frames(20);
        assertTrue("rises", flood.posY < y);
        // The player stands idle for up to 400 frames, so only the rising flood can end play.
        for (int i = 0; i < 400 && GameFlow.currentState == 2; i++) frames(1);
        assertEquals("the flood reaches the idle player", 3, GameFlow.currentState);
    }

    @Test
    public void stonesFallAgainAfterARespawnAndGuardsOutOfViewStay() {
        play(2, 0);
        // cameraMargin is half the view width, so three margins from the camera centre places this
        // guard one full view width past the right edge.
        LevelController.spawnEntity(22, 1, Camera.currentX + GameConfig.cameraMargin * 3, player().posY);
        for (int i = 0; i < 400 && LevelController.spawnCount < 4; i++) {
            // Health is refilled every frame so that nothing ends play before four spawns have
            // happened.
            player().auxB = 100;
            frames(1);
        }
        int guards = 0;
        for (Entity e = Entity.activeHead; e != null; e = e.next) if (e.type == 22 && e.state != 69 && e.alive) guards++;
        assertEquals("a type-22 guard beyond the view is no falling stone", 1, guards);
        assertEquals(4, LevelController.spawnCount);
        // Health 0 ends play on the next frames; fire on the death screen respawns the player.
        player().auxB = 0;
        frames(2);
        key(FIRE);
        Entity stone = null;
        for (int i = 0; i < 200 && stone == null; i++) {
            frames(1);
            for (Entity e = Entity.activeHead; e != null; e = e.next) if (e.type == 22 && e.state == 69 && e.alive) stone = e;
        }
        assertNotNull("stones fall after the respawn", stone);
    }

    /** Beats every guard of the wave in play, as a hit that kills does. */
    static void beatWave() {
        for (Entity e = Entity.activeHead; e != null; e = e.next) {
            // markDead is the same call a killing hit makes; guards already on frame 253 are
            // skipped so none is beaten twice.
            if (LevelController.isEnemyType(e.type) && e.frame != 253) LevelController.markDead(e);
        }
    }

    @Test
    public void waveArenaCountsWavesAndOpensItsExitWhenThemAllAreBeaten() {
        play(7, 0);
        assertEquals(6, LevelController.stage);
        frames(2);
        assertEquals(6, LevelController.waveEnemyCount);
        // the first wave's guards appear at the arena's edges and walk to the player by themselves
        int nearest = 1 << 30;
        // The player does nothing here, so the guards have up to 600 frames to walk in; the loop
        // stops once the player's health drops.
        for (int i = 0; i < 600 && player().auxB == 100; i++) {
            frames(1);
            for (Entity e = Entity.activeHead; e != null; e = e.next) {
                if (e.type == 35) nearest = Math.min(nearest, Math.abs(e.posX - player().posX) >> 8);
            }
        }
        assertTrue("a guard came within " + nearest + " px or struck", nearest < 48 || player().auxB < 100);
        int fewest = 6;
        // Three frames between beatings lets the arena count the beaten wave and send the next;
        // waveTotal is sampled before each beating to catch the smallest wave.
        for (int i = 0; i < 200 && LevelController.stage == 6; i++) {
            frames(3);
            fewest = Math.min(fewest, LevelController.waveTotal);
            beatWave();
        }
        // Stage 7 follows the arena once all waves are beaten; the exit, type 76, appears within
        // the next 70 frames.
        assertEquals(7, LevelController.stage);
        assertEquals("the last wave's two guards left", 2, fewest);
        assertEquals(4, LevelController.waveIndex);
        frames(70);
        assertNotNull("exit", Entity.findByType(76));
        frames(3);
        untilState(7, 7);
    }

    @Test
    public void challengeArenaSendsWavesWithoutEnd() {
        play(1, 4);
        assertEquals(6, LevelController.stage);
        for (int i = 0; i < 300 && LevelController.waveIndex < 5; i++) {
            // spawners wait until they are off screen, so the player moves about
            player().posX = (i % 20 < 10 ? 100 : 700) << 8;
            frames(2);
            beatWave();
        }
        assertTrue(LevelController.waveIndex >= 5);
        // In challenge mode the arena never ends: after five waves it is still stage 6.
        assertEquals(6, LevelController.stage);
        player().auxB = 0;
        frames(2);
        assertEquals(3, GameFlow.currentState);
        // In challenge mode fire on the death screen leads to the results, state 7, not to a
        // respawn.
        key(FIRE);
        untilState(7, 7);
    }

    @Test
    public void deathShowsTheDeathScreenAndFireRespawnsAtTheCheckpoint() {
        play(1, 0);
        Entity flag = Entity.findByType(47);
        // Standing 8 pixels left of the flag, type 47, takes the checkpoint, which removes the
        // flag and stores savedX.
        standAt((flag.posX >> 8) - 8);
        frames(2);
        assertNull("checkpoint taken", Entity.findByType(47));
        int savedX = LevelController.savedX;
        standAt(40);
        player().auxB = 0;
        frames(2);
        assertEquals(3, GameFlow.currentState);
        key(FIRE);
        frames(1);
        assertEquals(2, GameFlow.currentState);
        assertEquals(savedX, player().posX);
        assertEquals(100, player().auxB);
    }

    @Test
    public void fallingIntoAGapKills() {
        play(1, 0);
        // Column 31 is the gap tilesAreEmptySolidOrPlatform checks; placed on row 17's top there,
        // the player falls, and falls kill because loadOptions sets fallKills.
        standAt(31 * 16);
        player().posY = 17 * 16 << 8;
        for (int i = 0; i < 100 && GameFlow.currentState == 2; i++) frames(1);
        assertEquals(3, GameFlow.currentState);
    }

    @Test
    public void doorLoadsTheNextStageAndExitOpensTheResults() {
        play(3, 0);
        Entity door = Entity.findByType(25);
        standAt((door.posX >> 8) - 20);
        hold(RIGHT, 10);
        untilState(14, 14);
        // The door starts the level's next part, so stage goes from 1 to 2 and the new part has no
        // door.
        assertEquals(2, GameFlow.stage);
        assertNull(Entity.findByType(25));
        key(FIRE);
        frames(1);
        Entity exit = Entity.findByType(76);
        standAt((exit.posX >> 8) - 20);
        hold(RIGHT, 10);
        untilState(7, 7);
        assertEquals("the next level waits", 4, GameFlow.level);
    }

    @Test
    public void reachingTheGoalEndsTheLevel() {
        play(8, 0);
        Entity goal = Entity.findByType(8);
        standAt((goal.posX >> 8) - 20);
        frames(2);
        assertEquals(6, GameFlow.currentState);
        untilState(7, 7);
        // Reaching the goal first shows state 6, then the results, with the next level already
        // selected.
        assertEquals(9, GameFlow.level);
    }

    @Test
    public void tilesAreEmptySolidOrPlatform() {
        play(1, 0);
        assertEquals(-2, Options.tileAt(5 << 12, 18 << 12));
        assertEquals(-3, Options.tileAt(5 << 12, 5 << 12));
        assertEquals(-1, Options.tileAt(31 << 12, 14 << 12));
        assertEquals("the gap", -3, Options.tileAt(31 << 12, 18 << 12));
        // Left of column 0 counts as solid; row 25 lies below the map and counts as empty.
        assertEquals("beside the map", -2, Options.tileAt(-1, 5 << 12));
        assertEquals("below the map", -3, Options.tileAt(5 << 12, 25 << 12));
    }

    @Test
    public void movesStopAtWallsGroundAndSolidEntitiesButPassPlatformsFromBelow() {
        play(1, 0);
        Entity p = player();
        int ground = 17 * 16 << 8;
        // Moving down 512 is blocked by the ground row; the move shrinks by 256 to 256, which is
        // still blocked, then drops to 0, and ground sets mark 1.
        Options.moveAndCollide(100 << 8, ground, 0, 512, p);
        assertEquals(1, p.mark);
        assertEquals(0, p.velY);
        Options.moveAndCollide(100 << 8, ground - (100 << 8), 0, 2048, p);
        assertEquals("falls freely", 0, p.mark);
        assertEquals(2048, p.velY);
        int right = 60 * 16 << 8;
        // Past the map's right edge tileClass answers solid, so the 16-pixel move shrinks a pixel
        // at a time until the box's right side meets that edge: 2 pixels for the player's box.
        Options.moveAndCollide(right - (8 << 8), ground, 4096, 0, p);
        assertEquals(4, p.mark);
        assertEquals(2 << 8, p.velX);
        int platform = 14 * 16 << 8;
        // When moving up, platforms are never checked against the previous bottom, so the jump
        // passes through.
        Options.moveAndCollide(31 * 16 << 8, platform + (4 << 8), 0, -2048, p);
        assertEquals("jumps up through", -2048, p.velY);
        // Starting 2 pixels above the platform's top, the move is cut to exactly 2 pixels, leaving
        // the box standing on the top.
        Options.moveAndCollide(31 * 16 << 8, platform - (2 << 8), 0, 2048, p);
        assertEquals("lands on top", 1, p.mark);
        assertEquals(2 << 8, p.velY);
        Entity crate = Entity.findByType(10);
        Options.moveAndCollide(crate.posX - (10 << 8), ground, 2048, 0, p);
        assertEquals(0x20 | 4, p.mark & 0x24);
        // Solid entities are tested one pixel in from each side, so the player's box ends up
        // overlapping the crate's outer pixel.
        assertEquals("stops one pixel into the crate", 5 << 8, p.velX);
    }

    @Test
    public void deadEntitiesLeaveTheListAndItsTailStaysRight() {
        Entity.recycleAll();
        Entity a = Entity.spawnBack(89, 0, 0);
        Entity b = Entity.spawnBack(89, 0, 0);
        Entity c = Entity.spawnBack(89, 0, 0);
        // flags 0x100 is set on all three entities before updateAll runs.
        a.flags = b.flags = c.flags = 0x100;
        b.alive = false;
        Entity.updateAll();
        assertEquals(a, Entity.activeHead);
        assertEquals(c, a.next);
        assertEquals(c, Entity.activeTail);
        c.alive = false;
        Entity.updateAll();
        assertEquals(a, Entity.activeTail);
        assertNull(a.next);
        Entity.recycleAll();
        assertNull(Entity.activeHead);
        // Recycling hands every entity back to the pool; the test expects a at the pool's head.
        assertEquals(a, Entity.poolHead);
    }

    @Test
    public void manyEntitiesOnScreenAreDrawn() {
        play(1, 0);
        // Spawns 49 coins, one pixel apart and 60 pixels above the player, all inside the view;
        // the assertion shows play goes on while they are drawn.
        for (int i = 0; i < 49; i++) LevelController.spawnEntity(5, 1, player().posX + (i << 8), player().posY - (60 << 8));
        frames(2);
        assertEquals(2, GameFlow.currentState);
    }

    @Test
    public void aShakeEndsWithTheViewInPlace() {
        // no ramp-down frames: the shake stops at its peak
        Camera.startShake(0, 2, 0, 30, 1536, 3);
        for (int i = 0; i < 6; i++) Camera.update();
        assertEquals(0, Camera.offsetX);
        assertEquals(0, Camera.offsetY);
        // no hold: the level ramps down from its peak
        Camera.startShake(2, 0, 4, 30, 1536, 1);
        int most = 0;
        for (int i = 0; i < 10; i++) {
            Camera.update();
            most = Math.max(most, Math.abs(Camera.offsetX));
        }
        // 1536 is 6 pixels in 8.8: the offset never goes past the peak set in startShake and
        // returns to 0 by the tenth update.
        assertTrue("beyond the peak: " + most, most <= 1536);
        assertEquals(0, Camera.offsetX);
    }

    @Test
    public void cameraStaysInsideTheMap() {
        play(1, 0);
        assertEquals(GameConfig.viewOffsetX, Camera.boundMinX);
        // Level 1 is 60 tiles of 16 pixels wide, so the camera's upper X bound is the map width
        // less half the view.
        assertEquals((60 * 16 << 8) - GameConfig.viewOffsetX, Camera.boundMaxX);
        Camera.snapTo(0, 0);
        assertEquals(Camera.boundMinX, Camera.currentX);
        Camera.snapTo(Integer.MAX_VALUE, Integer.MAX_VALUE);
        assertEquals(Camera.boundMaxX, Camera.currentX);
        assertEquals(Camera.boundMaxY, Camera.currentY);
    }
}
