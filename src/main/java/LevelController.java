/*
 * Runs one level of play. loadLevel resets the shared static state, lets Options.selectLevel build
 * the level and its player, then adds the shadow and shield helper entities. updateFrame runs once
 * per tick through wave and stage spawning, Entity.updateAll, updateEntities, timers, death checks
 * and the camera, and render draws the scene and the grab panel. Entities come from
 * spawnEntityFull with per-type defaults and change behaviour by setting queuedFrame;
 * setEntityState holds each type's exit and entry work. handleCollision fills nearbyEnemies and
 * nearbyItems from the helpers, which the player's attack frames spend through applyHit. All
 * fields are static, so loadLevel must run before updateFrame or render.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelController {
   /**
    * Per-type horizontal distance, in position units, inside which a facing enemy counts as close
    * to the player (closeToPlayer and inReach in updateEntities). Entries the static block does
    * not set stay 0, and an absolute distance is never below 0, so those types never count as
    * close.
    */
   public static int[] sightRange = new int[129];
   /**
    * Per-type horizontal reach for inAttackRange, refilled by loadLevel for ten types. A zero
    * entry means the type never sees the player in range. Stage 6 sets every entry to
    * Integer.MAX_VALUE, so there only the vertical playerLevel window and facing decide whether an
    * enemy can attack.
    */
   public static int[] attackRange = new int[129];
   /**
    * Four-bit count per entity type, read with GameUtil.getNibble. dropLoot spawns that many
    * type-5 coins when an entity of the type is finished, and spawnEntityFull adds the same count
    * to spawnBudget. Types never set read as 0 and drop no coins.
    */
   public static int[] dropChances = GameUtil.newNibbleArray(129);
   /**
    * loadLevel sets this to null and reads it right after Options.selectLevel returns, so level
    * loading has to leave it pointing at a player entity. Most methods here dereference it with no
    * null check; render is the one that tests it.
    */
   public static Entity player = null;
   /**
    * Type-111 helper that updateFrame stretches and places over the player each tick; enemies it
    * touches are recorded in nearbyEnemies by handleCollision.
    */
   public static Entity playerShadow = null;
   /**
    * Type-125 helper that updateFrame places on the side the player faces away from; enemies it
    * touches go into nearbyItems, which the frame-0 turn check and frame 17 read.
    */
   public static Entity playerShield = null;
   /**
    * Filled slots in nearbyEnemies and nearbyItems. handleCollision stops adding at 8, the array
    * size, and updateFrame resets both to 0 straight after updateEntities has read them, so
    * contacts are gathered afresh for the next pass.
    */
   public static int nearbyEnemyCount = 0;
   public static int nearbyItemCount = 0;
   /**
    * Entities touching the shadow and the shield. Both lists hold only entities that pass
    * isEnemyType and are not in frame 253; slots past the count keep old references, which the
    * loops bounded by the counts do not read.
    */
   public static Entity[] nearbyEnemies = new Entity[8];
   public static Entity[] nearbyItems = new Entity[8];
   /**
    * The type-19 entity held in the centre panel while the player is in frame 21, or spawned
    * during the rope sequence. Leaving frame 21 marks it dead and sets this back to null.
    */
   public static Entity grappledEntity = null;
   /**
    * Chooses which input ends frame 21 and how that frame begins. It is set to the grabbed
    * entity's state minus one, or to 7 and 8 during the rope sequence; loadLevel resets it to -1,
    * which matches none of the phase cases.
    */
   public static int phase = -1;
   /**
    * Set on the first entry into frame 6 during a jump, so a later entry only resets horizontal
    * speed without the -3072 lift. Cleared on entering frame 4 and when frame 8 hits a target in
    * applyHit, so the bounce into frame 6 lifts again.
    */
   public static boolean jumpLatched = false;
   /**
    * Number of live stage-1 type-22 entities in state 69. updateStageLogic spawns more only while
    * it is below 4 and lowers it when one leaves the camera range; entry into frame 253 lowers it
    * too, but not below 0.
    */
   public static int spawnCount = 0;
   /**
    * Copied to HudPanel.maxValue every tick; raised by 10 per collected coin and by 250 per type-6
    * hit.
    */
   public static int score = 0;
   /**
    * Raised by one per coin picked up or timed out in state 1, and by 10000 on a warp.
    */
   public static int coins = 0;
   public static int kills = 0;
   /**
    * Running sum of dropChances counts for spawned entities; spawnEntityFull lists which spawns
    * are left out. In stage 6 loadLevel also adds the count for the enemy type each spawner will
    * later release.
    */
   public static int spawnBudget = 0;
   /**
    * Counts type-6 entities created by spawnEntityFull since the last loadLevel.
    */
   public static int cannonCount = 0;
   /**
    * Raised once per entity by markDead, which ignores later calls for an entity already in frame
    * 253.
    */
   public static int deaths = 0;
   public static int stompCount = 0;
   /**
    * Ticks of immunity; damagePlayer changes nothing while it is above 0. updateFrame lowers it by
    * one per tick and clears quakeActive once it is 0, so the 240 ticks from a type-49 pickup and
    * quakeActive end together.
    */
   public static int invulnTimer = 0;
   /**
    * Lowered every tick with no floor, so it goes negative. The rope sequence sets it to 64 and
    * ends either once it is at most 1 with the rope end right of 4096 and moving right, or once it
    * reaches -256, which is 320 ticks after it was set.
    */
   public static int phaseTimer = 0;
   /**
    * While above 0, frame 19 does not drain mana. A type-50 pickup sets it to 240 and updateFrame
    * lowers it by one per tick.
    */
   public static int powerupTimer = 0;
   /**
    * When non-zero at the start of updateFrame, it is cleared and GameFlow.onCommand(3) is issued
    * in place of the rest of the tick.
    */
   public static int pendingTransition = 0;
   public static boolean quakeActive = false;
   /**
    * How far ahead of the player, in the facing direction, the camera target sits. Entering frame
    * 3 sets 8960, or 0 in stage 2; entering frame 11 sets 0; loadLevel restores 8960.
    */
   public static int lookAhead = 8960;
   /**
    * Selects level-specific logic: 1 spawns falling type-22 attackers, 2 throws type-107 rocks, 4
    * and 5 drive the type-127 entity, 6 runs waves, and 7 follows stage 6 when waves run out or on
    * a warp, after which the exit is spawned.
    */
   public static int stage = 0;
   /**
    * Stage-6 wave counters. waveIndex is the wave that spawners match against their flip,
    * waveRemaining how many enemy-carrying spawners that wave armed, and waveDone how many enemies
    * markDead finished since; the next wave starts when the last two are equal.
    */
   public static int waveIndex = 0;
   public static int waveDone = 0;
   public static int waveRemaining = 0;
   /**
    * Ticks to wait in stage 7 before a type-76 entity is spawned at the player; loadLevel sets 64
    * when setting up stage 6.
    */
   public static int waveTimeout = 0;
   /**
    * waveTotal is filled from waveEnemyCount by counting enemy-carrying spawners whenever it is 0,
    * and lowered by markDead in stage 6.
    */
   public static int waveTotal = 0;
   public static int waveEnemyCount = 0;
   /**
    * Lean on the rope from 0 to 4, with 2 centred; it selects player animations 29 to 33 in frame
    * 10.
    */
   public static int steerLevel = 2;
   /**
    * Set by type-20 entities during updateEntities and cleared at the end of the player's update.
    * One later than the player in the entity list sets them for the next tick's player update; one
    * earlier sets them for the same tick.
    */
   public static boolean headBumped = false;
   public static boolean sideHit = false;
   /**
    * When set, entering frame 0 keeps the current velocity and clears this flag; entering frame 13
    * also keeps velocity but leaves the flag set.
    */
   public static boolean suppressReset = false;
   public static boolean isPaused = false;
   public static int scratchCount = 0;
   /**
    * Level id used in place of 10 * world + level when Options.debugEnabled is on in menu mode 0.
    */
   public static int debugLevel = 0;
   /**
    * Respawn point and facing restored by resetEntities. loadLevel takes them from the player
    * after loading, and a type-47 entity saves the player's position when reached.
    */
   public static int savedX = 0;
   public static int savedY = 0;
   public static int savedFacing = 1;
   /**
    * Wall-clock time of the first updateFrame after loadLevel; timerStarted stops it being taken
    * again in later ticks.
    */
   public static long levelStartTime = 0L;
   public static boolean timerStarted = false;
   /**
    * Panel sizes as percentages of the screen with integer division: a 240-pixel-wide screen gives
    * a wide width of 240 * 32 / 100 = 76 and a narrow one of 57. Entering frame 21 and the rope
    * sequence choose one width and one target height from these.
    */
   public static final int hudWideWidth = GameConfig.screenWidth * 32 / 100;
   public static final int hudShortHeight = GameConfig.screenHeight * 20 / 100;
   public static final int hudNarrowWidth = GameConfig.screenWidth * 24 / 100;
   public static final int hudTallHeight = GameConfig.screenHeight * 29 / 100;
   /**
    * hudWidth and hudTargetHeight are chosen on entering frame 21 or in the rope sequence; render
    * moves hudHeight toward the target, and frame 21 ignores its phase input until the two heights
    * are equal.
    */
   public static int hudWidth = 0;
   public static int hudHeight = 0;
   public static int hudTargetHeight = 0;
   /**
    * Nine X positions, one per wave slot, and four Y rows used by spawnWave; the rows are
    * rewritten on every spawn depending on whether GameFlow.level is 2.
    */
   public static int[] spawnSlotX = new int[9];
   public static int[] spawnSlotY = new int[4];
   /**
    * Raised by markDead for each entity finished in stage 6; loadLevel resets it when setting up
    * stage 6.
    */
   public static int spawnedItems;

   static {
      // Types that drop one coin when finished and add one to spawnBudget when spawned.
      GameUtil.setNibble(dropChances, 35, 1);
      GameUtil.setNibble(dropChances, 23, 1);
      GameUtil.setNibble(dropChances, 22, 1);
      GameUtil.setNibble(dropChances, 43, 1);
      GameUtil.setNibble(dropChances, 1, 1);
      GameUtil.setNibble(dropChances, 16, 1);
      GameUtil.setNibble(dropChances, 7, 1);
      GameUtil.setNibble(dropChances, 2, 1);
      GameUtil.setNibble(dropChances, 45, 1);
      GameUtil.setNibble(dropChances, 44, 1);
      GameUtil.setNibble(dropChances, 10, 1);
      // Types that drop three coins and add three to spawnBudget.
      GameUtil.setNibble(dropChances, 17, 3);
      GameUtil.setNibble(dropChances, 8, 3);
      GameUtil.setNibble(dropChances, 13, 3);
      GameUtil.setNibble(dropChances, 36, 3);
      GameUtil.setNibble(dropChances, 6, 3);
      // Sight ranges for eight types; all other types keep 0 and never count as close.
      sightRange[1] = 10240;
      sightRange[7] = 8192;
      sightRange[2] = 10240;
      sightRange[12] = 8192;
      sightRange[16] = 8192;
      sightRange[22] = 16384;
      sightRange[23] = 16384;
      sightRange[35] = 5632;
      // spawnSlotY starts with the same four rows that spawnWave writes back for levels other than
      // 2.
      spawnSlotX[0] = 126720;
      spawnSlotX[1] = 51200;
      spawnSlotX[2] = 121600;
      spawnSlotX[3] = 57856;
      spawnSlotX[4] = 126208;
      spawnSlotX[5] = 58624;
      spawnSlotX[6] = 123648;
      spawnSlotX[7] = 53248;
      spawnSlotX[8] = 83200;
      spawnSlotY[0] = 41728;
      spawnSlotY[1] = 23040;
      spawnSlotY[2] = 3328;
      spawnSlotY[3] = -10240;
      spawnedItems = 0;
   }

   /**
    * Prepares the static state for one attempt at a level. In menu mode 0 world and level form the
    * level id; in other menu modes world is passed on as the id. Level 1 also resets LevelState.
    * Helper entities and attack ranges made here are used by updateFrame, so this has to finish
    * first.
    */
   public static final void loadLevel(int world, int level) {
      if (level == 1) {
         LevelState.resetState();
      }

      // Per-attempt state is cleared before loading so nothing from the previous attempt reaches
      // Options.selectLevel or the first tick.
      player = null;
      playerShadow = null;
      playerShield = null;
      headBumped = false;
      sideHit = false;
      suppressReset = false;
      jumpLatched = false;
      quakeActive = false;
      nearbyEnemyCount = 0;
      nearbyItemCount = 0;
      phase = -1;
      lookAhead = 8960;
      invulnTimer = 0;
      phaseTimer = 0;
      powerupTimer = 0;
      timerStarted = false;
      levelStartTime = 0L;
      spawnBudget = 0;
      cannonCount = 0;
      kills = 0;
      coins = 0;
      deaths = 0;
      stompCount = 0;
      HudPanel.screenMode = 0;
      hudWidth = 0;
      hudHeight = 0;
      hudTargetHeight = 0;
      HudPanel.manaTarget = 0;
      // For example world 2, level 3 gives id 23 in menu mode 0.
      int levelId = world;
      if (GameFlow.menuMode == 0) {
         levelId = Options.debugEnabled ? debugLevel : 10 * world + level;
      }

      (new StringBuffer()).append("Attemping to load level: ").append(levelId).toString();
      Options.selectLevel(levelId);
      // The respawn point starts at the player's loaded position; a level that creates no player
      // would fail here with a null reference.
      savedX = player.posX;
      savedY = player.posY;
      savedFacing = player.flip;
      // Both helpers start at the origin and are moved over the player by updateFrame. Their
      // widths live in the per-type Assets tables, so these sizes apply to every entity of types
      // 111 and 125.
      playerShadow = spawnEntity(111, 0, 0, 0);
      playerShield = spawnEntity(125, 0, 0, 0);
      Assets.entityBoxW[playerShadow.type] = 32;
      Assets.entityBoxW[playerShield.type] = 20;
      Camera.setDamping(128, 128);
      // Refilled on every load because stage 6 overwrites the whole table with Integer.MAX_VALUE.
      attackRange[1] = 32768;
      attackRange[7] = 45056;
      attackRange[2] = 32768;
      attackRange[12] = 32768;
      attackRange[16] = 32768;
      attackRange[22] = 24576;
      attackRange[23] = 40960;
      attackRange[35] = 32768;
      attackRange[43] = 32768;
      attackRange[44] = 32768;
      // Stages 4 and 5 add the type-127 entity placed by setStartPosition; stage 6 resets the wave
      // counters and opens every attack range; other stages reset the faller count.
      switch (stage) {
         case 4:
         case 5: {
            Entity scroller = spawnEntity(127, 1, 0, 0);
            setStartPosition(scroller);
            break;
         }
         case 6:
            spawnedItems = 0;
            waveDone = 0;
            waveIndex = 0;
            waveRemaining = 0;
            waveTimeout = 64;
            waveTotal = 0;
            waveEnemyCount = 0;

            for (int type = 0; type < 129; ++type) {
               attackRange[type] = Integer.MAX_VALUE;
            }

            // Adds, for each type-51 spawner, the coin count of the enemy type it holds in state,
            // so spawnBudget includes enemies not yet released.
            for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
               if (entity.type == 51) {
                  spawnBudget += GameUtil.getNibble(dropChances, entity.state);
               }
            }
            break;
         default:
            spawnCount = 0;
            break;
      }

      // Previous state -1 matches no exit case, so this resets the player's box to 12 by 38 and
      // enters frame 0, zeroing velocity unless suppressReset is set.
      setEntityState(player, -1, 0);
   }

   /**
    * Puts the player back at the saved point with health 100 and 32 ticks of immunity, clears flag
    * bit 2 on the player, removes or resets other entities by type, and moves the camera straight
    * to the player without damping.
    */
   public static final void resetEntities() {
      player.auxB = 100;
      player.posX = savedX;
      player.posY = savedY;
      player.flip = savedFacing;
      invulnTimer = 32;
      player.queuedFrame = 0;
      if ((player.flags & 2) != 0) {
         player.flags &= ~2;
      }

      // Types 5, 90, 93, 101, 102, 107 and 123 are moved to the player's Y plus spawnOffsetY and
      // marked dead.
      for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
         switch (entity.type) {
            case 5:
            case 90:
            case 93:
            case 101:
            case 102:
            case 107:
            case 123:
               entity.posY = player.posY + GameConfig.spawnOffsetY;
               entity.alive = false;
               break;
            case 8:
            case 13:
            case 17:
            case 27:
            case 28:
            case 36:
            case 72:
               // Only entities still alive (auxB above 0) return to their spawn point. The high 16
               // bits of reserved are X in pixels and the low 16 bits Y: reserved 0x00640032 gives
               // posX 100 << 8 = 25600 and posY 50 << 8 = 12800.
               if (entity.auxB > 0) {
                  // the spawn position is packed into the reserved field
                  entity.posX = entity.reserved >>> 8 & ~0xff;
                  entity.posY = entity.reserved << 8 & 0xffffff;
                  Entity.setAnimation(entity, 0);
               }
               break;
            case 22:
               // In stage 1 the falling state-69 type-22 entities are moved and marked dead as
               // well.
               if (stage == 1 && entity.state == 69) {
                  entity.posY = player.posY + GameConfig.spawnOffsetY;
                  entity.alive = false;
               }
               break;
            case 127:
               setStartPosition(entity);
               break;
            default:
               break;
         }
      }

      // Same target formula as updateFrame without the rope offset: for a 12-pixel box facing
      // right, X is player X + 8960 + 1536.
      Camera.snapTo(player.posX + lookAhead * player.flip + (Assets.entityBoxW[player.type] >> 1 << 8), player.posY);
   }

   /**
    * Same effect as damagePlayer whatever the source entity is.
    */
   public static final void damagePlayerFrom(int amount, Entity source) {
      damagePlayer(amount);
   }

   /**
    * Lowers health unless the player is in frame 19, immune, or GameConfig.godMode is on. It
    * queues frame 13, whose entry starts 32 ticks of immunity and knockback, and clears inputPrev,
    * which frame 1 reads to turn an earlier jump press into a grab. updateFrame handles health at
    * or below 0.
    */
   public static final void damagePlayer(int amount) {
      if (player.frame == 19) {
         return;
      }

      if (invulnTimer <= 0 && !GameConfig.godMode) {
         player.auxB -= amount;
         player.queuedFrame = 13;
         GameConfig.inputPrev = 0;
      }
   }

   /**
    * Returns an enemy type for one wave slot, or -1 for an empty slot. stageGroup picks the set of
    * types and tier the slot's thresholds; a roll plus waveIndex is compared against rising
    * limits, so later waves shift toward the types listed last.
    */
   public static final int pickEnemyType(int stageGroup, int tier) {
      // The % 100 keeps the roll in 0..99 for a non-negative sum, and waveIndex shifts it up. Past
      // wave 50 the next step takes back waveIndex - 50, capping the shift at 50: at wave 70 a
      // roll of 20 gives 20 + 70 - 20 = 70.
      int chance = (GameFlow.tickCount + GameUtil.randomInt(100)) % 100 + waveIndex;
      if (waveIndex > 50) {
         chance -= waveIndex - 50;
      }

      switch (stageGroup) {
         // Group 0, tier 0 at wave 3: a roll of 25 gives 28, below 30, so the slot stays empty; a
         // roll of 60 gives 63 and type 35.
         case 0:
            switch (tier) {
               case 0:
                  if (chance < 30) {
                     return -1;
                  }

                  if (chance < 70) {
                     return 35;
                  }

                  if (chance < 90) {
                     return 23;
                  }

                  if (chance < 100) {
                     return 22;
                  }

                  return 43;
               case 1:
                  if (chance < 80) {
                     return 35;
                  }

                  return 23;
               case 2:
                  if (chance < 40) {
                     return -1;
                  }

                  if (chance < 80) {
                     return 22;
                  }

                  return 43;
               default:
                  return -1;
            }
         case 1:
            switch (tier) {
               case 0:
                  if (chance < 30) {
                     return -1;
                  }

                  if (chance < 70) {
                     return 1;
                  }

                  if (chance < 90) {
                     return 7;
                  }

                  return 16;
               case 1:
                  if (chance < 70) {
                     return 1;
                  }

                  return 16;
               case 2:
                  if (chance < 30) {
                     return -1;
                  }

                  return 7;
               default:
                  return -1;
            }
         case 2:
            switch (tier) {
               case 0:
                  if (chance < 50) {
                     return -1;
                  }

                  if (chance < 70) {
                     return 2;
                  }

                  if (chance < 90) {
                     return 44;
                  }

                  return 45;
               case 1:
                  if (chance < 80) {
                     return 2;
                  }

                  return 44;
               case 2:
                  if (chance < 30) {
                     return -1;
                  }

                  return 45;
               default:
                  return -1;
            }
         // Group 3 gives type 6 at tiers 0 and 1 and nothing at tier 2; spawnWave turns slots 8, 2
         // and 3 of it into types 49, 48 and 50.
         case 3:
            switch (tier) {
               case 0:
               case 1:
                  return 6;
               default:
                  return -1;
            }
         default:
            break;
      }

      return -1;
   }

   /**
    * Builds one wave of type-51 spawners in menu mode 4, where updateWaves calls it. It picks a
    * group from waveIndex, draws a type per slot, swaps some types, and spawns one spawner per
    * non-empty slot carrying waveIndex as its flip and the enemy type as its state, which is what
    * updateWaves matches when arming.
    */
   public static final void spawnWave() {
      // Level 2 starts the group cycle five waves earlier. In level 1 waves below 5 use group 0,
      // wave 5 group 3, 6-9 group 1, 10 group 3, 11-14 group 2, 15 group 3, later ones a random
      // group; in level 2, wave 1 already falls in the group-1 range.
      int offset = (GameFlow.level - 1) * 5;
      int group;
      if (waveIndex < 5 - offset) {
         group = 0;
      } else if (waveIndex == 5 - offset) {
         group = 3;
      } else if (waveIndex < 10 - offset) {
         group = 1;
      } else if (waveIndex == 10 - offset) {
         group = 3;
      } else if (waveIndex < 15 - offset) {
         group = 2;
      } else if (waveIndex == 15 - offset) {
         group = 3;
      } else {
         group = GameUtil.randomInt(3);
      }

      // Slots 0, 1, 4, 5 and 8 draw at tier 0, slots 2 and 3 at tier 1, and slots 6 and 7 at tier
      // 2.
      for (int slot = 0; slot < 9; ++slot) {
         int enemyType;
         if (slot != 0 && slot != 1 && slot != 4 && slot != 5 && slot != 8) {
            if (slot != 2 && slot != 3) {
               enemyType = pickEnemyType(group, 2);
            } else {
               enemyType = pickEnemyType(group, 1);
            }
         } else {
            enemyType = pickEnemyType(group, 0);
         }

         // These swaps mean types 23, 43, 16 and 44 never reach a spawner; 16 and 44 are replaced
         // by one of two types at random.
         if (enemyType == 23) {
            enemyType = 35;
         }

         if (enemyType == 43) {
            enemyType = 22;
         }

         if (enemyType == 16) {
            if (GameUtil.randomInt(2) == 0) {
               enemyType = 1;
            } else {
               enemyType = 7;
            }
         }

         if (enemyType == 44) {
            if (GameUtil.randomInt(2) == 0) {
               enemyType = 2;
            } else {
               enemyType = 45;
            }
         }

         // Slots 0-3 use row 0, slots 4-5 row 1, slots 6-7 row 2 and slot 8 row 3.
         int row;
         if (slot < 4) {
            row = 0;
         } else if (slot < 6) {
            row = 1;
         } else if (slot < 8) {
            row = 2;
         } else {
            row = 3;
         }

         // Type 6 in slot 8 becomes 49, in slot 2 becomes 48 and in slot 3 becomes 50; the other
         // slots keep type 6.
         if (enemyType == 6) {
            if (slot == 8) {
               enemyType = 49;
            }

            if (slot == 2) {
               enemyType = 48;
            }

            if (slot == 3) {
               enemyType = 50;
            }
         }

         if (enemyType != -1) {
            if (GameFlow.level == 2) {
               spawnSlotY[0] = 96000;
               spawnSlotY[1] = 96000;
               spawnSlotY[2] = 66560;
               spawnSlotY[3] = 66560;
            } else {
               spawnSlotY[0] = 41728;
               spawnSlotY[1] = 23040;
               spawnSlotY[2] = 3328;
               spawnSlotY[3] = -10240;
            }

            // In level 2, slots whose X is 76800 or more move right by 25600: slot 0 goes from
            // 126720 to 152320 while slot 1 stays at 51200.
            if (GameFlow.level == 2 && (GameFlow.level != 2 || spawnSlotX[slot] >= 76800)) {
               spawnEntityFull(51, 0, spawnSlotX[slot] + 25600, spawnSlotY[row], waveIndex, enemyType, 0, 0, 0, 0);
            } else {
               spawnEntityFull(51, 0, spawnSlotX[slot], spawnSlotY[row], waveIndex, enemyType, 0, 0, 0, 0);
            }
         }
      }
   }

   /**
    * One game tick. Stage spawning runs before Entity.updateAll so new entities move in the same
    * tick, the AI runs after physics, and the helpers and camera are placed last from the player's
    * final position. A pending transition, a dead player or a player below the map returns early
    * and skips the rest.
    */
   public static final void updateFrame() {
      // A warp adds 10000 coins; in stage 6 it ends the waves, elsewhere it moves the player onto
      // a type-76 entity, or a type-25 one when there is none, if either exists.
      if (GameConfig.pendingWarp) {
         coins += 10000;
         if (stage == 6) {
            stage = 7;
         } else {
            Entity exit = Entity.findByType(76);
            if (exit == null) {
               exit = Entity.findByType(25);
            }

            if (exit != null) {
               player.posX = exit.posX;
               player.posY = exit.posY;
            }
         }

         GameConfig.pendingWarp = false;
      }

      if (pendingTransition != 0) {
         pendingTransition = 0;
         GameFlow.onCommand(3);
         return;
      }

      Options.trackX(Camera.currentX);
      updateWaves();
      updateStageLogic();
      if (!timerStarted) {
         levelStartTime = System.currentTimeMillis();
         timerStarted = true;
      }

      Entity.updateAll();
      updateEntities();
      // Cleared after the AI has used them, so the helpers' next contacts fill them from zero.
      nearbyEnemyCount = 0;
      nearbyItemCount = 0;
      // Keeps the player inside the camera bounds widened by cameraMargin; the right limit
      // subtracts the player's right edge so the whole box stays inside.
      player.posX = GameUtil.clamp(player.posX, Camera.boundMinX - GameConfig.cameraMargin, Camera.boundMaxX + GameConfig.cameraMargin - (player.getRight() << 8));
      if (invulnTimer > 0) {
         --invulnTimer;
      }

      if (powerupTimer > 0) {
         --powerupTimer;
      }

      if (invulnTimer == 0) {
         quakeActive = false;
      }

      --phaseTimer;
      // Both death checks first run setEntityState from the current frame to 0, so exit work such
      // as leaving the rope or closing the panel happens before GameFlow.onCommand(2).
      if (player.auxB <= 0) {
         setEntityState(player, player.frame, 0);
         GameFlow.onCommand(2);
         return;
      }

      // The bottom of the map is mapHeight * 16 pixels, shifted by 8 into position units.
      if (player.posY > ScrollMap.mapHeight * 16 << 8) {
         setEntityState(player, player.frame, 0);
         GameFlow.onCommand(2);
         return;
      }

      // Standing, the shadow is the player's width plus 16; in frame 3 it is the width plus |velX|
      // * 8192 / 2048 >> 8. For velX 1536 and a 12-pixel player that is 24 + 12 = 36 pixels; in
      // frame 19 it is 56.
      if (player.frame != 19) {
         Assets.entityBoxW[playerShadow.type] = (byte) ((player.frame == 3 ? (byte) (GameUtil.absValue(player.velX) * 8192 / 2048 >> 8) : (byte) 16) + Assets.entityBoxW[player.type]);
      } else {
         Assets.entityBoxW[playerShadow.type] = 56;
      }

      // Facing 1, the shadow starts at the player's X; facing -1 it is moved left by its extra
      // width, so either way it reaches from the player toward the facing side. Vertically it is
      // centred on the player's box.
      playerShadow.posX = player.posX - (player.flip == 1 ? 0 : Assets.entityBoxW[playerShadow.type] - Assets.entityBoxW[player.type] << 8);
      playerShadow.posY = player.posY + (Assets.entityBoxH[player.type] >> 1 << 8) - (Assets.entityBoxH[playerShadow.type] >> 1 << 8);
      // The shield goes on the side the player faces away from: past the player's right edge when
      // facing -1, and its own width to the left when facing 1.
      playerShield.posX = player.posX - (player.flip == -1 ? -(Assets.entityBoxX[player.type] + Assets.entityBoxW[player.type] << 8) : Assets.entityBoxW[playerShield.type] << 8);
      playerShield.posY = playerShadow.posY;
      // Health 0..100 is scaled to 0..256 for the HUD, so 50 gives 128.
      HudPanel.healthTarget = 256 * player.auxB / 100;
      HudPanel.maxValue = score;
      int targetX = player.posX + lookAhead * player.flip + (Assets.entityBoxW[player.type] >> 1 << 8);
      int targetY = player.posY;
      // On the rope the player's position is held relative to the rope end, so the parent's
      // position is added to get the camera target.
      if (player.parent != null) {
         targetX += player.parent.posX;
         targetY += player.parent.posY;
      }

      Camera.setTarget(targetX, targetY);
      Camera.update();
      // Keeps the grabbed entity at the centre of the view during frame 21, or while the rope is
      // in state 2; flag bit 2 on it is cleared once the panel is fully open.
      if (player.frame == 21 && grappledEntity != null || player.frame == 10 && player.parent.state == 2) {
         if (hudHeight == hudTargetHeight) {
            grappledEntity.flags &= ~2;
         }

         if (player.frame == 10 && player.parent.state == 2) {
            // On the rope the grabbed entity's flip follows the swing, 6 moving right and 4
            // otherwise, and its animation restarts only when that changes.
            int previousFlip = grappledEntity.flip;
            if (player.parent.velX > 0) {
               grappledEntity.flip = 6;
            } else {
               grappledEntity.flip = 4;
            }

            if (previousFlip != grappledEntity.flip) {
               Entity.setAnimation(grappledEntity, grappledEntity.flip);
            }
         }

         // Centred on the camera, then moved by flip: 4 and 6 go 6 pixels left and 4 up, 5 and 2
         // go 6 left, 8 goes 6 left and 6 up.
         grappledEntity.posX = Camera.currentX - (Assets.entityBoxW[grappledEntity.type] >> 1 << 8);
         grappledEntity.posY = Camera.currentY - (GameConfig.grappleOffset >> 1);
         if (grappledEntity.flip == 4 || grappledEntity.flip == 6) {
            grappledEntity.posX -= 1536;
            grappledEntity.posY -= 1024;
            return;
         }

         if (grappledEntity.flip == 5) {
            grappledEntity.posX -= 1536;
            return;
         }

         if (grappledEntity.flip == 8) {
            grappledEntity.posX -= 1536;
            grappledEntity.posY -= 1536;
            return;
         }

         if (grappledEntity.flip == 2) {
            grappledEntity.posX -= 1536;
         }
      }
   }

   /**
    * Advances stage-6 waves and counts down the stage-7 exit. A type-51 spawner in frame 0 waits;
    * setting frame 1 arms it, and its update in updateEntities releases the enemy once it is
    * off-screen.
    */
   public static final void updateWaves() {
      if (stage == 6) {
         // Counts enemy-carrying spawners whenever waveTotal is 0; waveEnemyCount keeps adding to
         // its earlier value.
         if (waveTotal == 0) {
            for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
               if (entity.type == 51 && isEnemyType(entity.state)) {
                  ++waveEnemyCount;
               }
            }

            waveTotal = waveEnemyCount;
         }

         // Both counters start at 0 after loadLevel, so the first stage-6 tick starts wave 1
         // straight away.
         if (waveDone == waveRemaining) {
            ++waveIndex;
            waveRemaining = 0;
            waveDone = 0;
            // Menu mode 4 builds the wave's spawners here; other modes use only spawners that
            // already exist.
            if (GameFlow.menuMode == 4) {
               Assets.releaseUnusedImages();
               spawnWave();
            }

            // activate the spawners that belong to the new wave
            for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
               if (entity.type == 51 && entity.flip == waveIndex && entity.frame == 0) {
                  entity.frame = 1;
                  if (isEnemyType(entity.state)) {
                     ++waveRemaining;
                  }
               }
            }

            // Outside menu mode 4, a wave with no enemy-carrying spawner ends the waves and starts
            // stage 7.
            if (GameFlow.menuMode != 4 && waveRemaining == 0) {
               stage = 7;
               return;
            }
         }
      } else if (stage == 7) {
         // Counts down from 64; once at or below 0 a type-76 entity is spawned at the player, and
         // touching it issues GameFlow.onCommand(0) in handleCollision.
         --waveTimeout;
         if (waveTimeout <= 0) {
            spawnEntity(76, 0, player.posX, player.posY);
         }
      }
   }

   /**
    * Spawns stage hazards each tick: falling type-22 entities in stage 1 and thrown type-107
    * entities in stage 2; other stages do nothing here.
    */
   public static final void updateStageLogic() {
      switch (stage) {
         case 1: {
            // While fewer than 4 exist, the chance per tick is 1 in 12 when the player is in frame
            // 0 and 1 in 30 otherwise, with a further 1 in 6 when the player faces 1.
            if (spawnCount < 4 && (player.frame == 0 && GameUtil.randomInt(12) == 0 || player.frame != 0 && GameUtil.randomInt(30) == 0
                  || player.flip == 1 && GameUtil.randomInt(6) == 0)) {
               // Placed cameraMargin plus up to 15 pixels right of the camera and 36 pixels above
               // the player plus up to 50 more, in state 69 with frame 3 queued, whose entry faces
               // it to -1 and starts a leap.
               Entity drop = spawnEntityFull(22, 1, Camera.currentX + (GameUtil.randomInt(15) << 8) + GameConfig.cameraMargin, player.posY - 9216 - (GameUtil.randomInt(50) << 8), -1, 69, 0, 0, 0, 0);
               drop.queuedFrame = 3;
               ++spawnCount;
            }

            // Entities further than twice cameraMargin from the camera are removed and stop
            // counting toward the cap.
            for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
               if (entity.type == 22 && entity.state == 69 && (entity.posX > Camera.currentX + GameConfig.cameraMargin * 2
                     || entity.posX < Camera.currentX - GameConfig.cameraMargin * 2)) {
                  entity.alive = false;
                  --spawnCount;
               }
            }

            GameUtil.randomRange(-4, 4);
            GameUtil.randomInt(GameConfig.cameraMargin / 2);
            return;
         }
         case 2:
            // A throw happens with chance 1 in 35 when facing -1, 1 in 15 when facing 1, and on
            // every 50th tick regardless.
            if (player.flip == -1 && GameUtil.randomInt(35) == 0 || player.flip == 1 && GameUtil.randomInt(15) == 0 || GameFlow.tickCount % 50 == 0) {
               int rise = GameUtil.randomInt(50);
               int fall = GameUtil.randomInt(50);
               // The player's speed only counts when facing -1: with velX -1536, speed is 768, so
               // the rock starts 2304 further left and moves at -(1280 + 1536) = -2816.
               int speed = GameUtil.absValue(player.velX) / 2;
               if (player.flip == 1) {
                  speed = 0;
               }

               for (int count = 5; count >= 0; --count) {
                  GameUtil.randomRange(-4, 4);
               }

               Entity rock = spawnEntity(107, 1, Camera.currentX + GameConfig.cameraMargin + 3840 - speed * 3, player.posY - (rise << 8) + (fall << 8));
               rock.posX -= 2560;
               rock.velX = -1 * (1280 + speed + speed);
               rock.flags |= 0x200;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Draws map, entities, HUD and bars in that order, then the panel on top. The panel keeps
    * drawing while hudHeight is above 0, so it shrinks back after hudTargetHeight returns to 0;
    * hudHeight moves by 15 per call, so the opening speed follows the render rate.
    */
   public static final void render(Graphics graphics) {
      Options.render(graphics);
      Entity.renderAll(graphics);
      HudPanel.drawAll(graphics);
      ScrollList.drawBars(graphics);
      if (player != null && (player.frame == 21 || hudHeight > 0 || player.frame == 10 && player.parent.state == 2)) {
         hudHeight = GameUtil.moveTowards(hudHeight, hudTargetHeight, 15);
         GameUtil.drawRoundedPanel(GameConfig.hudX - (hudWidth >> 1), (GameConfig.viewportHeight >> 1) - (hudHeight >> 1), hudWidth, hudHeight, graphics);
         // The grabbed entity shows only once the panel is fully open, drawn one pixel left and
         // two up from its position.
         if (grappledEntity != null && hudHeight == hudTargetHeight) {
            Entity.drawEntity(graphics, Camera.toScreenX(grappledEntity.posX - 256), Camera.toScreenY(grappledEntity.posY - 512), grappledEntity, GameConfig.screenWidth, GameConfig.screenHeight);
         }
      }
   }

   public static final Entity spawnEntity(int type, int placement, int x, int y) {
      return spawnEntityFull(type, placement, x, y, 0, 0, 0, 0, 0, 0);
   }

   /**
    * Creates and initialises one entity. placement 1 uses Entity.spawnBack, 0 Entity.spawnFront,
    * and any other value inserts it right after the player in the list. arg sets facing (4 faces
    * -1) and is reused by several types; dropType becomes extra, which dropLoot spawns. Every
    * entity starts with auxB 5, the health applyHit lowers.
    */
   public static final Entity spawnEntityFull(int type, int placement, int x, int y, int arg, int state, int subState, int dropType, int spare1, int spare2) {
      Entity entity;
      if (placement == 1) {
         entity = Entity.spawnBack(type, x, y);
      } else if (placement == 0) {
         entity = Entity.spawnFront(type, x, y);
      } else {
         entity = Entity.insertAfter(Entity.allocate(type, x, y), player);
      }

      // The byte cast keeps state within -128..127, so larger values wrap.
      entity.state = (byte) state;
      entity.extra = dropType;
      entity.maxVelX = 4096;
      entity.maxVelY = 4096;
      entity.flip = arg == 4 ? -1 : 1;
      entity.auxB = 5;
      // Adds the type's coin count to spawnBudget except for enemies in stage 6, type 10 unless
      // dropType is 5, state-69 entities and negative types; a type-17 spawn outside stage 6 adds
      // 3.
      if ((stage != 6 || stage == 6 && !isEnemyType(entity.type)) && (type != 10 || type == 10 && dropType == 5 || type == 46 && dropType == 5) && state != 69
            && type >= 0) {
         spawnBudget += GameUtil.getNibble(dropChances, type);
      }

      switch (entity.type) {
         // Player defaults: health 100, and reserved 96 is the friction factor frames 0, 2, 3, 5,
         // 9 and 17 pass to multiplyFixed.
         case 0:
         case 91:
            entity.auxB = 100;
            entity.flags = 65;
            entity.frame = 0;
            entity.gravity = 512;
            entity.reserved = 96;
            break;
         case 1:
         case 2:
         case 35:
            entity.flags = 1;
            entity.queuedFrame = 0;
            entity.gravity = 512;
            // A type 35 spawned with state 1 becomes state -1 and has frame 5 queued.
            if (entity.type == 35 && entity.state == 1) {
               entity.state = -1;
               entity.queuedFrame = 5;
            }
            break;
         // Rope: a type-124 anchor is spawned at x, y and the rope end hangs 17920 below it, held
         // relative to the anchor; the type-4 update keeps that length.
         case 4: {
            Entity anchor = Entity.spawnBack(124, x, y);
            anchor.flags |= 0x30;
            anchor.frame = 255;
            entity.parent = anchor;
            entity.posX = 0;
            entity.posY = 17920;
            entity.flags = 0;
            entity.frame = 0;
            break;
         }
         case 5:
            entity.flags = 1;
            entity.gravity = 512;
            entity.auxA = 4;
            break;
         case 6:
            entity.flags = 1;
            entity.gravity = 1024;
            ++cannonCount;
            break;
         case 7:
         case 12:
         case 43:
         case 45:
            entity.flags |= 1;
            entity.queuedFrame = 0;
            entity.gravity = 512;
            // Type 12 also gets a type-95 companion parented to it, its X made relative by
            // subtracting the parent's X; the companion fires type-102 shots when the parent
            // enters frame 2.
            if (entity.type == 12) {
               entity.flags &= ~1;
               Entity launcher = Entity.spawnBack(95, 0, 2560);
               launcher.parent = entity;
               launcher.flags = 32;
               launcher.spriteIndex = -1;
               launcher.flip = entity.flip;
               Entity.placeNear(entity, launcher, entity.flip);
               launcher.posX += launcher.flip * 1280;
               launcher.posX -= entity.posX;
            }
            break;
         case 8:
            entity.flags = 1;
            entity.frame = 0;
            entity.gravity = 512;
            break;
         case 10:
         case 46:
            entity.flags = 1;
            entity.gravity = 512;
            entity.frame = 0;
            Options.setSolid(entity, true);
            break;
         case 11:
            entity.flags = 1;
            entity.gravity = 256;
            entity.maxVelX = 2560;
            entity.maxVelY = 4096;
            entity.frame = 0;
            Options.setSolid(entity, true);
            if (GameFlow.menuMode == 4) {
               if (entity.posX > player.posX) {
                  entity.flip = -1;
               } else {
                  entity.flip = 1;
               }

               entity.queuedFrame = 2;
            }
            break;
         case 13:
            entity.flags = 1;
            entity.frame = 0;
            entity.gravity = 512;
            break;
         // arg 0 or 8 starts frame 0; 6 faces 1 with frame 2 and animation 3; 4 faces -1 with
         // frame 1 and animation 2; any other arg leaves the frame and uses animation 0.
         case 15: {
            int animation = 0;
            if (arg != 8 && arg != 0) {
               if (arg == 6) {
                  entity.frame = 2;
                  entity.flip = 1;
                  animation = 3;
               } else if (arg == 4) {
                  entity.frame = 1;
                  entity.flip = -1;
                  animation = 2;
               }
            } else {
               entity.frame = 0;
            }

            Entity.setAnimation(entity, animation);
            break;
         }
         case 16:
            entity.queuedFrame = 0;
            entity.flags = 1;
            entity.gravity = 512;
            break;
         case 17:
            entity.flags = 1;
            entity.frame = 0;
            entity.gravity = 512;
            break;
         case 18:
            entity.flip = arg;
            break;
         // Stored with flip arg + 10 while inactive; the type-19 update subtracts 10 when the
         // player comes near.
         case 19:
            entity.flags = 32;
            entity.flip = arg + 10;
            Entity.setAnimation(entity, 0);
            break;
         // velY holds the vertical span the type-20 update tests against the player, not a speed:
         // arg 1 gives 8192, 32 pixels.
         case 20:
            entity.flags |= 0x100;
            entity.velY = (arg + 1) * 4096;
            break;
         // Here state and frame come from subState and state.
         case 21:
            entity.state = (byte) subState;
            entity.frame = state;
            break;
         case 22:
            entity.flags = 1;
            entity.queuedFrame = 0;
            entity.gravity = 512;
            break;
         case 23:
            entity.flags = 1;
            entity.queuedFrame = 0;
            entity.gravity = 512;
            break;
         case 24:
         case 39:
         case 54:
            entity.flags = 1;
            entity.gravity = 256;
            break;
         case 25:
         case 76:
            break;
         case 26:
            Entity.setAnimation(entity, 0);
            entity.animSeq += GameUtil.randomInt(1);
            break;
         case 27:
            entity.flags = 1;
            entity.frame = 0;
            entity.gravity = 512;
            break;
         case 28:
            entity.flags = 1;
            entity.frame = 0;
            entity.gravity = 512;
            break;
         case 29:
         case 30:
         case 31:
         case 32:
         case 38:
         case 40:
         case 41:
         case 42:
         case 55:
         case 58:
         case 59:
         case 60:
         case 61:
         case 62:
         case 63:
         case 64:
         case 65:
         case 66:
         case 67:
         case 68:
         case 69:
         case 70:
         case 71:
            entity.flags |= 0x34;
            break;
         case 33:
         case 37:
            entity.flags |= 0x20;
            break;
         case 34:
            entity.flags = 1;
            entity.gravity = 1024;
            break;
         case 36:
            entity.flags = 1;
            entity.frame = 0;
            entity.gravity = 512;
            break;
         case 44:
            entity.flags = 1;
            entity.queuedFrame = 0;
            entity.gravity = 512;
            break;
         case 47:
            entity.flags |= 0x100;
            break;
         case 48:
         case 49:
         case 50:
            entity.flags = 1;
            entity.gravity = 256;
            break;
         // The wave number passed as arg is kept in flip for updateWaves to match.
         case 51:
            entity.flip = arg;
            break;
         case 52:
            entity.flags |= 1;
            entity.gravity = 2048;
            entity.flip = -1;
            break;
         case 53:
            entity.flags |= 1;
            entity.gravity = 2048;
            entity.flip = -1;
            break;
         case 72:
            entity.flags = 1;
            entity.frame = 0;
            entity.gravity = 512;
            break;
         case 73:
            entity.flags |= 0x34;
            break;
         case 75:
            entity.flags |= 0x124;
            break;
         case 89:
            entity.flags = 8;
            break;
         case 90:
            entity.flags = 8;
            entity.frame = 255;
            Entity.setAnimation(entity, 0);
            // The image is loaded on first use before its index is stored as the sprite.
            if (Assets.images[ScrollMap.noTile] == null) {
               Assets.getImage(ScrollMap.noTile);
            }

            entity.spriteIndex = ScrollMap.noTile;
            // Per-tick rise that crosses the whole map height in 1088 ticks: a 68-tile map gives
            // 68 * 16 * 256 / 1088 = 256, one pixel per tick.
            entity.velY = (ScrollMap.mapHeight * 16 << 8) / 1088;
            break;
         case 93:
            entity.flags |= 0x341;
            break;
         case 101:
         case 107:
            entity.flags |= 0x141;
            entity.auxA = 32;
            break;
         case 102:
            entity.flags |= 0x101;
            entity.auxA = 32;
            if (GameFlow.menuMode == 4) {
               if (entity.posX > player.posX) {
                  entity.flip = -1;
                  break;
               }

               entity.flip = 1;
            }
            break;
         case 111:
            entity.flags |= 0x64;
            break;
         case 113:
            entity.flags |= 0x41;
            entity.frame = 0;
            entity.gravity = 512;
            entity.reserved = 96;
            break;
         case 123:
            if (Assets.images[13] == null) {
               Assets.getImage(13);
            }

            entity.flags = 360;
            entity.frame = 255;
            Entity.setAnimation(entity, 0);
            // auxA keeps the spawn Y.
            entity.auxA = entity.posY;
            break;
         case 125:
            entity.flags |= 0x64;
            break;
         case 127:
            entity.flags = 288;
            entity.frame = 255;
            Entity.setAnimation(entity, 0);
            entity.velY = (ScrollMap.mapHeight * 16 << 8) / 1088;
            break;
         default:
            (new StringBuffer()).append("New entity of type ").append(entity.type).append(" is not initialised!").toString();
            break;
      }

      return entity;
   }

   /**
    * Does the work for an entity moving from frame previousState to newState. Only the player has
    * exit work; entry work sets timers in auxA, velocities, animations and box sizes per type. It
    * does not assign entity.frame, and the type-6 branch reads entity.frame instead of newState.
    */
   public static final void setEntityState(Entity entity, int previousState, int newState) {
      // leaving the previous state
      switch (entity.type) {
         // The player box is reset to 12 by 38 at offset 0 on every call, so the halving on entry
         // to frames 2 and 7 lasts only until the next change.
         case 0:
         case 91:
            Assets.entityBoxX[player.type] = 0;
            Assets.entityBoxY[player.type] = 0;
            Assets.entityBoxW[player.type] = 12;
            Assets.entityBoxH[player.type] = 38;
            switch (previousState) {
               // Leaving frame 10 turns the rope-relative position into a world one, takes the
               // rope end's velocity, sends the rope to frame 2 and detaches; going straight into
               // frame 21 during phase 7 leaves the rope at frame 0 with auxA 0 instead.
               case 10:
                  if (entity.parent != null) {
                     entity.velX = player.parent.velX;
                     entity.velY = player.parent.velY;
                     entity.posX += player.parent.posX;
                     entity.posY += player.parent.posY;
                     entity.parent.queuedFrame = 2;
                     if (newState == 21 && phase == 7) {
                        entity.parent.queuedFrame = 0;
                        entity.parent.auxA = 0;
                     }

                     entity.parent = null;
                  }

                  entity.gravity = 512;
                  break;
               case 11:
                  entity.flags &= ~4;
                  break;
               // Leaving frame 21 restores flag bit 1, marks the grabbed entity dead, drops the
               // reference and closes the panel by setting its target height to 0.
               case 21:
                  entity.flags &= ~4;
                  entity.flags |= 1;
                  grappledEntity.alive = false;
                  grappledEntity = null;
                  hudTargetHeight = 0;
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }

      // entering the new state
      switch (entity.type) {
         case 0:
         case 91:
            // Reapplied on every entry, undoing the gravity and speed changes that frames 7, 8, 10
            // and 11 make.
            entity.gravity = 512;
            entity.reserved = 96;
            entity.maxVelX = 4096;
            entity.maxVelY = 4096;
            switch (newState) {
               case 0:
                  Entity.setAnimation(entity, 21);
                  if (!suppressReset) {
                     entity.velX = 0;
                     entity.velY = 0;
                     break;
                  }

                  suppressReset = false;
                  break;
               case 1:
                  // Upward speed is capped at 2048 on entering frame 1.
                  if (entity.velY < -2048) {
                     entity.velY = -2048;
                  }

                  // Clearing inputState when a jump bit is held stops the same press from starting
                  // frame 6 on the next update.
                  if ((GameConfig.inputState & 8) == 0 && (GameConfig.inputState & 4) == 0 && (GameConfig.inputState & 0x10) == 0) {
                     break;
                  }

                  GameConfig.inputState = 0;
                  break;
               case 2:
                  // Halving: a 38-pixel box becomes 19 high with its top moved down by 19.
                  Entity.setAnimation(entity, 5);
                  Assets.entityBoxY[player.type] += Assets.entityBoxH[player.type] >> 1;
                  Assets.entityBoxH[player.type] >>= 1;
                  break;
               case 3:
                  if (stage != 2) {
                     lookAhead = 8960;
                  } else {
                     lookAhead = 0;
                  }

                  Entity.setAnimation(entity, 1);
                  if (stage == 0) {
                     entity.velX += 768 * entity.flip;
                  }
                  break;
               case 4:
                  // Bits 4 and 0x10 set a small velX and facing; a non-zero velX is then raised to
                  // 1536 in its own direction, or in the facing direction when coming from frame
                  // 10. Holding 0x10 turns 256 into 1536.
                  if ((GameConfig.inputState & 4) != 0) {
                     entity.velX = -256;
                     entity.flip = -1;
                  }

                  if ((GameConfig.inputState & 0x10) != 0) {
                     entity.velX = 256;
                     entity.flip = 1;
                  }

                  Entity.setAnimation(entity, 2);
                  entity.velY = -3840;
                  GameConfig.inputLatch = 0;
                  jumpLatched = false;
                  if (GameUtil.absValue(entity.velX) == 0) {
                     entity.velX = 0;
                     break;
                  }

                  if (previousState == 10) {
                     entity.velX = 1536 * entity.flip;
                     break;
                  }

                  entity.velX = 1536 * (entity.velX < 0 ? -1 : 1);
                  break;
               case 5:
                  Entity.setAnimation(entity, 7);
                  entity.auxA = 4;
                  break;
               case 6:
                  if ((GameConfig.inputState & 0x10) != 0 || (GameConfig.inputState & 0x80) != 0) {
                     entity.flip = 1;
                  }

                  if ((GameConfig.inputState & 4) != 0 || (GameConfig.inputState & 0x20) != 0) {
                     entity.flip = -1;
                  }

                  // On the first entry with no horizontal speed and no jump bit, velX becomes
                  // flip, a non-zero value the next test raises to 1536; with a jump bit held it
                  // stays 0 and the lift is straight up.
                  if (!jumpLatched) {
                     if (entity.velX == 0 && (GameConfig.inputLatch & 8) == 0 && (GameConfig.inputState & 8) == 0) {
                        entity.velX = 1 * entity.flip;
                     }

                     if (entity.velX != 0) {
                        entity.velX = 1536 * entity.flip;
                     }

                     entity.velY = -3072;
                     jumpLatched = true;
                  } else {
                     entity.velX = 1536 * entity.flip;
                  }

                  Entity.setAnimation(entity, 28);
                  break;
               case 7:
                  Entity.setAnimation(entity, 14);
                  entity.velX = 3072 * entity.flip;
                  // auxA counts down in updateEntities and frame 7 starts braking once it is below
                  // 0: from frame 9 (auxA 1) on the second update, otherwise on the fifth.
                  entity.auxA = previousState == 9 ? 1 : 4;
                  Assets.entityBoxY[player.type] += Assets.entityBoxH[player.type] >> 1;
                  Assets.entityBoxH[player.type] >>= 1;
                  break;
               // maxVelY 0 holds for two updates; frame 8's update restores downward speed and the
               // 4096 cap when auxA reaches 0 in the air.
               case 8:
                  Entity.setAnimation(entity, 20);
                  entity.velX = 0;
                  entity.velY = 4096;
                  entity.maxVelY = 0;
                  entity.auxA = 2;
                  break;
               case 9:
                  // Frame 9 applies its hits when auxA reaches 7, on the third update after entry.
                  entity.auxA = 10;
                  Entity.setAnimation(entity, 16);
                  break;
               // Facing 1 is forced when the rope is in state 1.
               case 10:
                  if (player.parent.state == 1) {
                     player.flip = 1;
                  }

                  steerLevel = 2;
                  Entity.setAnimation(entity, 35);
                  entity.gravity = 0;
                  break;
               case 11:
                  Entity.setAnimation(entity, 10);
                  entity.gravity = 0;
                  entity.velX = 0;
                  entity.velY = 0;
                  lookAhead = 0;
                  entity.flip = 1;
                  break;
               case 12:
                  Entity.setAnimation(entity, 19);
                  entity.auxA = 4;
                  entity.velY = 0;
                  entity.velX = 1024 * -entity.flip;
                  break;
               case 13:
                  Entity.setAnimation(entity, 19);
                  if (!suppressReset) {
                     entity.velX = 512 * -entity.flip;
                     entity.velY = 0;
                  }

                  entity.auxA = 6;
                  invulnTimer = 32;
                  break;
               case 14:
                  entity.auxA = 4;
                  break;
               case 16:
                  Entity.setAnimation(entity, 18);
                  GameConfig.inputState = 0;
                  entity.auxA = 16;
                  break;
               case 17:
                  // Flipping facing around setAnimation picks animation 34 as if facing the other
                  // way, then restores the real facing.
                  entity.flip *= -1;
                  Entity.setAnimation(entity, 34);
                  entity.flip *= -1;
                  entity.auxA = 10;
                  break;
               case 19:
                  Entity.setAnimation(entity, 41);
                  break;
               case 20:
                  Entity.setAnimation(entity, 42);
                  break;
               // Phase 10 stops the player and fills mana; phase 11 uses animation 18. Panel size
               // follows the grabbed entity's flip: 2 or 8 narrow and tall, 4 or 6 wide and short,
               // anything else narrow and short.
               case 21:
                  if (phase == 10) {
                     entity.velX = 0;
                     entity.velY = 0;
                     HudPanel.manaTarget = 256;
                  }

                  if (phase == 11) {
                     Entity.setAnimation(entity, 18);
                  }

                  Entity.setAnimation(grappledEntity, grappledEntity.flip);
                  if (grappledEntity.flip == 5) {
                     Entity.setAnimation(grappledEntity, 10);
                  }

                  if (grappledEntity.flip != 2 && grappledEntity.flip != 8) {
                     if (grappledEntity.flip != 4 && grappledEntity.flip != 6) {
                        hudWidth = hudNarrowWidth;
                        hudTargetHeight = hudShortHeight;
                     } else {
                        hudWidth = hudWideWidth;
                        hudTargetHeight = hudShortHeight;
                     }
                  } else {
                     hudWidth = hudNarrowWidth;
                     hudTargetHeight = hudTallHeight;
                  }

                  GameConfig.inputState = 0;
                  // The listed phases stop the player in place; the others set flag bit 4 and
                  // clear bit 1 at once, which frame 21's update otherwise does once grounded.
                  // Both paths return without reaching the method's end.
                  switch (phase) {
                     case 0:
                     case 3:
                     case 4:
                     case 6:
                     case 9:
                     case 10:
                     case 11:
                        entity.velX = 0;
                        entity.velY = 0;
                        return;
                     default:
                        player.flags |= 4;
                        player.flags &= ~1;
                        return;
                  }
               case 22:
                  Entity.setAnimation(entity, 28);
                  entity.auxA = 6;
                  invulnTimer = 32;
                  break;
               default:
                  break;
            }
            return;
         case 1:
         case 2:
         case 35:
            // For types 1, 2 and 35, any change to a non-zero frame turns state 0 into 1, and only
            // state 1 lets frame 0 start a patrol, so one left in state 0 waits until something
            // else moves it.
            if (newState != 0 && entity.state == 0) {
               entity.state = 1;
            }

            entity.velX = 0;
            entity.velY = 0;
            switch (newState) {
               case 0:
                  switch (entity.type) {
                     case 1:
                        entity.auxA = GameUtil.randomInt(32) + 8;
                        break;
                     case 2:
                        entity.auxA = 16;
                        break;
                     case 35:
                        entity.auxA = GameUtil.randomInt(32) + 8;
                        break;
                     default:
                        break;
                  }

                  Entity.setAnimation(entity, 0);
                  break;
               case 1:
                  // In stage 6 a patrol turns toward the player; elsewhere it reverses facing.
                  if (stage == 6) {
                     entity.flip = player.posX < entity.posX ? -1 : 1;
                  } else {
                     entity.flip *= -1;
                  }

                  entity.auxA = GameUtil.randomInt(64) + 16;
                  switch (entity.type) {
                     case 1:
                        entity.velX = 512 * entity.flip;
                        break;
                     case 2:
                        entity.velX = 512 * entity.flip;
                        break;
                     case 35:
                        entity.velX = 256 * entity.flip;
                        break;
                     default:
                        break;
                  }

                  Entity.setAnimation(entity, 1);
                  break;
               case 2:
                  switch (entity.type) {
                     case 1:
                        entity.velX = 1024 * entity.flip;
                        break;
                     case 2:
                        entity.velX = 512 * entity.flip;
                        break;
                     case 35:
                        entity.velX = 512 * entity.flip;
                        break;
                     default:
                        break;
                  }

                  Entity.setAnimation(entity, 2);
                  break;
               // Strike timers: updateEntities deals damage on the tick auxA equals 14, 12 or 2
               // for types 35, 1 and 2; for type 1, 16 reaches 12 on the fourth update.
               case 3:
                  switch (entity.type) {
                     case 1:
                        entity.auxA = 16;
                        break;
                     case 2:
                        entity.auxA = 10;
                        break;
                     case 35:
                        entity.auxA = 16;
                        break;
                     default:
                        break;
                  }

                  Entity.setAnimation(entity, 3);
                  break;
               case 4:
                  // State 2 halves the timer: 12 >> 1 = 6.
                  entity.auxA = 12 >> (entity.state == 2 ? 1 : 0);
                  Entity.setAnimation(entity, 5);
                  break;
               case 6:
                  entity.auxA = 32;
                  Entity.setAnimation(entity, 5);
                  break;
               case 7:
                  Entity.setAnimation(entity, 6);
                  break;
               case 8:
                  entity.flip = player.posX < entity.posX ? -1 : 1;
                  entity.auxA = 16;
                  Entity.setAnimation(entity, 7);
                  break;
               // Frame 253 is set by markDead; auxA 16 is how long the entity remains before its
               // update marks it dead.
               case 253:
                  entity.auxA = 16;
                  entity.flags |= 0x20;
                  Entity.setAnimation(entity, 4);
                  if (entity.type == 2) {
                     GameUtil.randomInt(360);
                  }
                  break;
               default:
                  break;
            }
            return;
         case 4:
            switch (newState) {
               case 1: {
                  // The player's parent becomes the rope end. drop is the rope length minus how
                  // far below the anchor the player is, and the player is put that far above the
                  // anchor: 10240 below gives drop 7680. The rope takes twice the player's
                  // horizontal speed and the player stops.
                  player.parent = entity;
                  GameConfig.inputState = 0;
                  int drop = 17920 - (player.posY - entity.parent.posY);
                  player.posX = entity.parent.posX + (player.flip == 1 ? -2048 : -2048);
                  player.posY = entity.parent.posY - drop;
                  entity.velX = player.velX * 2;
                  entity.velY = player.velY;
                  player.velX = 0;
                  player.velY = 0;
                  break;
               }
               default:
                  break;
            }
            return;
         case 6:
            // Frame 1 also sets flag bit 8.
            switch (entity.frame) {
               case 0:
                  Entity.setAnimation(entity, 0);
                  return;
               case 1:
                  Entity.setAnimation(entity, 2);
                  entity.flags |= 8;
                  return;
               default:
                  return;
            }
         case 7:
         case 12:
         case 43:
         case 45:
            stateSwitch:
            switch (newState) {
               case 0:
                  entity.auxA = 32;
                  Entity.setAnimation(entity, 0);
                  if (entity.type == 7 && entity.state == 0) {
                     entity.flip = player.posX > entity.posX ? 1 : -1;
                  }
                  break;
               case 1:
                  Entity.setAnimation(entity, 1);
                  switch (entity.type) {
                     case 7:
                        entity.auxA = 16;
                        switch (entity.state) {
                           case 2:
                           case 4:
                              Entity.setAnimation(entity, 4);
                              break;
                           case 3:
                              Entity.setAnimation(entity, 6);
                              break;
                           default:
                              break;
                        }
                        break;
                     case 12:
                        entity.auxA = 10;
                        break;
                     case 43:
                        entity.auxA = 4;
                        // Type 43 fires three shots: state 0 becomes 3 here, each entry into frame
                        // 2 lowers it, and its update returns to frame 1 while state is above 0,
                        // so shots go out at 2, 1 and 0 before it waits again.
                        if (entity.state == 0) {
                           entity.state = 3;
                        }
                        break;
                     case 45:
                        entity.auxA = 12;
                        if (entity.state == 1) {
                           Entity.setAnimation(entity, 4);
                        }
                        break;
                     default:
                        break;
                  }
                  break;
               case 2:
                  Entity.setAnimation(entity, 2);
                  switch (entity.type) {
                     case 7: {
                        entity.auxA = 4;
                        // The shot is a type 107 placed beside the shooter, moving 2048 in its
                        // facing direction. State 0 fires a normal shot and becomes 4; state 4
                        // becomes 0 and, like state 2, fires a shot 3072 lower; state 1 fires
                        // normal shots; state 3 fires upward.
                        Entity shot = spawnEntity(107, 1, 0, entity.posY);
                        Entity.placeNear(entity, shot, entity.flip);
                        shot.posX += 2560 * entity.flip;
                        shot.velX = entity.flip * 2048;
                        switch (entity.state) {
                           case 0:
                              entity.state = 4;
                              break;
                           case 1:
                              break;
                           case 4:
                              entity.state = 0;
                           case 2:
                              Entity.setAnimation(entity, 5);
                              shot.posY += 3072;
                              if (entity.flip == 1) {
                                 shot.posX += 6144;
                                 break stateSwitch;
                              }

                              shot.posX -= 1024;
                              break stateSwitch;
                           case 3:
                              Entity.setAnimation(entity, 7);
                              shot.velX = 0;
                              shot.velY = -2048;
                              shot.posX = entity.posX + (Assets.entityBoxX[entity.type] + Assets.entityBoxW[entity.type] >> 1 << 8);
                              shot.posY = entity.posY;
                              if (entity.flip == 1) {
                                 shot.posX -= 512;
                              } else {
                                 shot.posX += 2560;
                              }

                              shot.posY -= 3072;
                              break stateSwitch;
                           default:
                              break stateSwitch;
                        }

                        shot.posY += 1280;
                        if (entity.flip == 1) {
                           shot.posX += 6144;
                        }

                        shot.posY += 256;
                        break;
                     }
                     case 12:
                        entity.auxA = 10;
                        break;
                     case 43: {
                        entity.auxA = 16;
                        entity.state--;
                        Entity bullet = spawnEntity(101, 1, entity.posX, entity.posY);
                        bullet.gravity = 256;
                        bullet.velX = 1280 * entity.flip;
                        // The lob's upward speed scales with the horizontal distance to the
                        // player, so farther targets get higher arcs.
                        bullet.velY = GameUtil.divideFixed(GameUtil.multiplyFixed(GameUtil.absValue(entity.posX - player.posX), bullet.gravity), 2560) * -1;
                        break;
                     }
                     case 45: {
                        entity.auxA = 8;
                        // State 0 sends a type-93 entity and becomes 1; state 1 sends one 4096
                        // lower and returns to 0. The sent entity faces opposite the shooter but
                        // moves in the shooter's facing direction.
                        Entity wave = spawnEntity(93, 1, entity.posX, entity.posY);
                        wave.flip = entity.flip * -1;
                        wave.auxA = 14;
                        wave.velX = 2048 * entity.flip;
                        switch (entity.state) {
                           case 0:
                              wave.state = 0;
                              entity.state = 1;
                              break;
                           case 1:
                              wave.state = 1;
                              wave.posY += 4096;
                              entity.state = 0;
                              Entity.setAnimation(entity, 5);
                              break;
                           default:
                              break;
                        }
                        break;
                     }
                     default:
                        break;
                  }
                  break;
               case 4:
                  Entity.setAnimation(entity, 6);
                  entity.auxA = 64;
                  break;
               case 253:
                  entity.auxA = 16;
                  Entity.setAnimation(entity, 3);
                  if (entity.type == 45) {
                     GameUtil.randomInt(360);
                  }
                  break;
               default:
                  break;
            }
            return;
         case 11:
            switch (newState) {
               case 1:
                  entity.auxA = 2;
                  break;
               case 2:
                  Options.setSolid(entity, false);
                  Entity.setAnimation(entity, 2);
                  entity.auxA = 10;
                  entity.flags |= 0x40;
                  // Moves at 1536 in the player's facing direction and stops being solid.
                  entity.velX = 1536 * player.flip;
                  break;
               case 3:
                  Options.setSolid(entity, false);
                  break;
               default:
                  break;
            }
            return;
         case 16:
            entity.velX = 0;
            switch (newState) {
               case 0:
                  Entity.setAnimation(entity, 0);
                  entity.auxA = 64;
                  break;
               case 1:
                  Entity.setAnimation(entity, 1);
                  break;
               case 2:
                  entity.velX = 2560 * entity.flip;
                  Entity.setAnimation(entity, 2);
                  break;
               case 3:
                  entity.auxA = 16;
                  break;
               case 4:
                  Entity.setAnimation(entity, 4);
                  entity.auxA = 8;
                  break;
               case 253:
                  entity.auxA = 48;
                  Entity.setAnimation(entity, 3);
                  break;
               default:
                  break;
            }
            return;
         case 22:
            entity.velX = 0;
            entity.velY = 0;
            switch (newState) {
               case 0:
                  Entity.setAnimation(entity, 0);
                  break;
               case 1:
                  Entity.setAnimation(entity, 2);
                  // Vertical speed is |dx| * (gravity + 128) / -1024: dx 10240 with gravity 512
                  // gives -6400. State-69 entities get a random horizontal speed in place of 1024.
                  entity.velY = GameUtil.absValue(entity.posX - player.posX) * (entity.gravity + 128) / -1024;
                  entity.velX = 1024 * entity.flip;
                  entity.posY -= 1024;
                  if (entity.state == 69) {
                     entity.velX = (3 + GameUtil.randomInt(3) << 8) * entity.flip;
                  }
                  break;
               case 2:
                  Entity.setAnimation(entity, 4);
                  // Landing pause of 32, halved to 16 in state 1.
                  entity.auxA = 32 >> (entity.state == 1 ? 1 : 0);
                  entity.velY = 0;
                  entity.velX = 0;
                  break;
               case 3:
                  entity.flip = -1;
                  Entity.setAnimation(entity, 2);
                  // Same formula with a fixed distance of 1792: with gravity 512 that is -1120.
                  entity.velY = GameUtil.absValue(-1792) * (entity.gravity + 128) / -1024;
                  entity.velX = 1024 * entity.flip;
                  entity.posY -= 1024;
                  break;
               case 253:
                  Entity.setAnimation(entity, 8);
                  entity.auxA = 16;
                  // Lowering spawnCount lets stage 1 spawn a replacement.
                  if (spawnCount > 0) {
                     --spawnCount;
                  }
                  break;
               case 254:
                  Entity.setAnimation(entity, 6);
                  entity.auxA = 8;
                  break;
               default:
                  break;
            }
            return;
         case 23:
            entity.velX = 0;
            entity.velY = 0;
            switch (newState) {
               case 0:
                  Entity.setAnimation(entity, 0);
                  break;
               case 1:
                  Entity.setAnimation(entity, 12);
                  entity.auxA = 16;
                  break;
               case 2:
                  Entity.setAnimation(entity, 2);
                  // Charge time 48, doubled to 96 in state 1.
                  entity.auxA = 48 << (entity.state == 1 ? 1 : 0);
                  entity.velX = 512 * entity.flip;
                  break;
               case 3:
                  Entity.setAnimation(entity, 4);
                  entity.auxA = 48;
                  break;
               case 253:
                  Entity.setAnimation(entity, 10);
                  entity.auxA = 16;
                  break;
               case 254:
                  Entity.setAnimation(entity, 8);
                  entity.auxA = 8;
                  break;
               default:
                  break;
            }
            return;
         case 44:
            entity.velX = 0;
            switch (newState) {
               case 0:
                  Entity.setAnimation(entity, 0);
                  break;
               case 1:
                  Entity.setAnimation(entity, 2);
                  // Speed capped at 2048; frame 1's update adds 128 per tick toward the player.
                  entity.maxVelX = 2048;
                  break;
               case 2:
                  Entity.setAnimation(entity, 8);
                  entity.auxA = 64;
                  break;
               case 3:
                  Entity.setAnimation(entity, 7);
                  entity.auxA = 16;
                  break;
               case 253:
                  Entity.setAnimation(entity, 5);
                  entity.auxA = 16;
                  GameUtil.randomInt(360);
                  break;
               default:
                  break;
            }
            return;
         case 52:
            switch (newState) {
               case 0:
                  Entity.setAnimation(entity, 0);
                  break;
               case 1:
                  Entity.setAnimation(entity, 1);
                  entity.velX = GameUtil.randomInt(1024);
                  entity.velY = -1 * GameUtil.randomInt(768) - 1280;
                  entity.gravity = 0;
                  entity.flags |= 0x40;
                  break;
               case 2:
                  Entity.setAnimation(entity, 0);
                  entity.auxA = GameUtil.randomInt(4);
                  break;
               default:
                  break;
            }
            return;
         case 53:
            switch (newState) {
               case 0:
                  Entity.setAnimation(entity, 0);
                  entity.auxA = 16 + GameUtil.randomRange(-4, 4);
                  entity.velX = 0;
                  break;
               case 1:
                  entity.flip = GameUtil.randomInt(2) == 0 ? -1 : 1;
                  Entity.setAnimation(entity, 2);
                  entity.velX = 512 * entity.flip;
                  entity.auxA = 32 + GameUtil.randomRange(-4, 4);
                  break;
               case 2:
                  Entity.setAnimation(entity, 2);
                  entity.velX = 1536 * entity.flip;
                  entity.auxA = 8 + GameUtil.randomRange(-4, 4);
                  break;
               default:
                  break;
            }
            return;
         default:
            break;
      }
   }

   /**
    * Runs AI for every active entity once per frame, after Entity.updateAll has applied physics.
    * The player branch also reads input and picks the next state through queuedFrame.
    */
   public static final void updateEntities() {
      for (Entity entity = Entity.activeHead; entity != null; entity = entity.next) {
         // skip entities far outside the camera
         if ((entity.flags & 0x100) == 0 && (GameFlow.currentState != 2 || GameFlow.currentState == 2 && stage != 6)) {
            int rangeW = GameConfig.screenWidth * 3 << 8;
            int rangeH = GameConfig.screenHeight * 3 << 8;
            int worldX = entity.posX;
            int worldY = entity.posY;
            if (entity.parent != null) {
               worldX += entity.parent.posX;
               worldY += entity.parent.posY;
            }

            if (!GameUtil.rectsIntersect(worldX, worldY, 256, 256, Camera.currentX - (rangeW >> 1), Camera.currentY - (rangeH >> 1), rangeW, rangeH)
                  && (GameFlow.currentState != 2 || GameFlow.currentState == 2 && stage != 6) && entity.type != 5) {
               continue;
            }
         }

         // Only entities with no pending transition (queuedFrame 255) run their per-state logic this
         // frame.
         if (entity.queuedFrame == 255 && entity.queuedFrame != 253) {
            // auxA is the countdown that entry code loads; it falls by one per processed tick and
            // keeps going below zero.
            --entity.auxA;
            // mark bits are read as onGround (1), hitCeiling (8), side contact (2 or 4) and
            // hitOther (0x20).
            boolean onGround = (entity.mark & 1) != 0;
            boolean hitCeiling = (entity.mark & 8) != 0;
            boolean expired = entity.auxA <= 0;
            boolean animDone = entity.animDone;
            boolean hitSide = (entity.mark & 2) != 0 || (entity.mark & 4) != 0;
            // The player counts as level when between 16 pixels above and 8 pixels below the
            // entity's Y; with attackRange and facing this gates attacks.
            boolean playerLevel = player.posY >= entity.posY - 4096 && player.posY <= entity.posY + 2048;
            boolean inAttackRange = GameUtil.absValue(entity.posX - player.posX) < attackRange[entity.type] && playerLevel;
            boolean facingPlayer = player.posX < entity.posX && entity.flip == -1 || player.posX > entity.posX && entity.flip == 1;
            boolean canAttack = inAttackRange && facingPlayer;
            boolean closeToPlayer = GameUtil.absValue(entity.posX - player.posX) < sightRange[entity.type] && facingPlayer;
            boolean hitOther = (entity.mark & 0x20) != 0;
            boolean timerDone = entity.auxA <= 0;
            // The normal update is replaced by the fall handling only for an enemy or the player
            // with Options.fallKills on, flag bit 2 clear, and Y lower than 64 pixels above the
            // map's bottom.
            if (!isEnemyType(entity.type) && entity != player || !Options.fallKills || (entity.flags & 2) != 0 || entity.posY <= ScrollMap.mapHeight * 16 - 64 << 8) {
               switch (entity.type) {
                  case 0:
                  case 91: {
                     boolean itemsNear = nearbyItemCount != 0;
                     boolean enemiesNear = nearbyEnemyCount != 0;
                     // In any frame except 10 a leftover rope parent is dropped: its position is
                     // added back and it is sent to frame 2.
                     if (entity.parent != null && entity.frame != 10) {
                        entity.posX += entity.parent.posX;
                        entity.posY += entity.parent.posY;
                        entity.parent.frame = 2;
                        entity.parent = null;
                     }

                     if (powerupTimer > 0 && GameFlow.tickCount % 2 == 0 && player.frame == 0) {
                        GameUtil.randomRange(0, 10);
                     }

                     if (quakeActive) {
                        GameUtil.randomRange(entity.posX - 2048, entity.posX + (Assets.entityBoxW[entity.type] << 8));
                        GameUtil.randomRange(entity.posY + (Assets.entityBoxY[entity.type] << 8) - 1024,
                              entity.posY + (Assets.entityBoxY[entity.type] + Assets.entityBoxH[entity.type] << 8) - 1024);
                     }

                     // Player frames. A later queuedFrame in a branch overrides an earlier one, so
                     // in frame 0 bit 0x40 with mana wins over a jump bit, which wins over 0x200
                     // and the facing bits.
                     switch (entity.frame) {
                        case 0:
                           entity.velX += GameUtil.multiplyFixed(-entity.velX, entity.reserved);
                           if (GameUtil.absValue(entity.velX) < 128) {
                              entity.velX = 0;
                           }

                           if (!onGround) {
                              entity.queuedFrame = 1;
                              break;
                           }

                           // Bits 0x20 and 0x80 face -1 and 1 and queue frame 3; pressing the one
                           // opposite the facing while the shield touches an enemy queues frame 17
                           // instead.
                           if ((GameConfig.inputState & 0x20) != 0) {
                              if (entity.flip == 1 && itemsNear) {
                                 entity.queuedFrame = 17;
                              } else {
                                 entity.flip = -1;
                                 entity.queuedFrame = 3;
                              }
                           }

                           if ((GameConfig.inputState & 0x80) != 0) {
                              if (entity.flip == -1 && itemsNear) {
                                 entity.queuedFrame = 17;
                              } else {
                                 entity.flip = 1;
                                 entity.queuedFrame = 3;
                              }
                           }

                           // With sideHit the player moves down 16 pixels into frame 11; with
                           // GameConfig.actionHeld frame 7; otherwise frame 2.
                           if ((GameConfig.inputState & 0x200) != 0) {
                              if (sideHit) {
                                 entity.posY += 4096;
                                 entity.queuedFrame = 11;
                              } else if (GameConfig.actionHeld) {
                                 entity.queuedFrame = 7;
                              } else {
                                 entity.queuedFrame = 2;
                              }
                           }

                           if ((GameConfig.inputState & 8) != 0 || (GameConfig.inputState & 4) != 0 || (GameConfig.inputState & 0x10) != 0) {
                              if (!headBumped) {
                                 entity.queuedFrame = 4;
                              } else {
                                 entity.queuedFrame = 11;
                              }
                           }

                           if ((GameConfig.inputState & 0x40) != 0 && HudPanel.manaTarget > 0) {
                              entity.queuedFrame = 19;
                           }
                           break;
                        case 1:
                           if (entity.velY >= 0) {
                              Entity.setAnimation(entity, 4);
                           }

                           // Landing: still moving with no input goes to 5, moving with input to
                           // 3, stopped to 0.
                           if (onGround) {
                              if (GameUtil.absValue(entity.velX) > 0) {
                                 if (GameConfig.inputState == 0) {
                                    entity.queuedFrame = 5;
                                    break;
                                 }

                                 entity.queuedFrame = 3;
                                 break;
                              }

                              entity.queuedFrame = 0;
                              break;
                           }

                           // No air control in phase 0 or while GameFlow.nextState is 10 or 11;
                           // otherwise the facing bits set a fixed speed of 1536.
                           if (phase != 0 && GameFlow.nextState != 10 && GameFlow.nextState != 11) {
                              if ((GameConfig.inputState & 0x20) != 0) {
                                 if (entity.flip == 1) {
                                    entity.flip = -1;
                                    Entity.setAnimation(entity, 4);
                                 }

                                 entity.velX = -1536;
                                 break;
                              }

                              if ((GameConfig.inputState & 0x80) != 0) {
                                 if (entity.flip == -1) {
                                    entity.flip = 1;
                                    Entity.setAnimation(entity, 4);
                                 }

                                 entity.velX = 1536;
                                 break;
                              }

                              if (!onGround && (GameConfig.inputState & 0x200) != 0) {
                                 if (headBumped) {
                                    entity.queuedFrame = 11;
                                    break;
                                 }

                                 entity.queuedFrame = 8;
                                 break;
                              }

                              // With headBumped and a jump bit now or on the previous tick, frame
                              // 11 is queued, taking the previous input when the current one is
                              // empty; without headBumped a jump bit with jumpLatched clear queues
                              // frame 6.
                              if ((GameConfig.inputState & 4) == 0 && (GameConfig.inputState & 8) == 0 && (GameConfig.inputState & 0x10) == 0
                                    && (GameConfig.inputPrev & 4) == 0 && (GameConfig.inputPrev & 8) == 0 && (GameConfig.inputPrev & 0x10) == 0 || !headBumped) {
                                 if ((GameConfig.inputState & 8) == 0 && (GameConfig.inputState & 4) == 0 && (GameConfig.inputState & 0x10) == 0 || jumpLatched) {
                                    break;
                                 }

                                 entity.queuedFrame = 6;
                                 break;
                              }

                              if (GameConfig.inputState == 0) {
                                 GameConfig.inputState = GameConfig.inputPrev;
                              }

                              entity.queuedFrame = 11;
                              entity.velX = 0;
                           }
                           break;
                        // Frame 2 brakes and returns to frame 0 when bit 0x200 is released.
                        case 2:
                           entity.velX += GameUtil.multiplyFixed(-entity.velX, entity.reserved);
                           if ((GameConfig.inputState & 0x200) == 0) {
                              entity.queuedFrame = 0;
                           }
                           break;
                        case 3:
                           entity.velX += GameUtil.multiplyFixed(-entity.velX, entity.reserved);
                           if (GameUtil.absValue(entity.velX) < 128) {
                              entity.velX = 0;
                           }

                           if (!onGround) {
                              entity.queuedFrame = 1;
                              break;
                           }

                           // Touching an enemy with the shadow while in frame 3 starts frame 9 by
                           // itself.
                           if (enemiesNear) {
                              entity.queuedFrame = 9;
                              break;
                           }

                           if (GameFlow.nextState != 10 && GameFlow.nextState != 11) {
                              if ((GameConfig.inputState & 0x20) == 0 && (GameConfig.inputState & 0x80) == 0 && (GameConfig.inputState & 0x200) == 0
                                    && (GameConfig.inputState & 4) == 0 && (GameConfig.inputState & 8) == 0 && (GameConfig.inputState & 0x10) == 0) {
                                 entity.queuedFrame = 0;
                                 if (GameUtil.absValue(entity.velX) > 1024) {
                                    entity.queuedFrame = 5;
                                 }
                                 break;
                              }

                              // Holding the facing bit adds 768 per tick; the opposite bit queues
                              // frame 5. With no input the player stands, or goes to frame 5 above
                              // 1024.
                              if ((GameConfig.inputState & 0x20) != 0 || (GameConfig.inputState & 0x80) != 0) {
                                 if (entity.flip == ((GameConfig.inputState & 0x80) != 0 ? 1 : -1)) {
                                    entity.velX += 768 * entity.flip;
                                 } else {
                                    entity.queuedFrame = 5;
                                 }
                              }

                              if ((GameConfig.inputState & 0x200) != 0) {
                                 if (!sideHit) {
                                    entity.queuedFrame = 7;
                                 } else {
                                    entity.posY += 4096;
                                    entity.queuedFrame = 11;
                                 }
                              }

                              if ((GameConfig.inputState & 4) == 0 && (GameConfig.inputState & 8) == 0 && (GameConfig.inputState & 0x10) == 0) {
                                 break;
                              }

                              entity.queuedFrame = 4;
                           }
                           break;
                        case 4:
                           // Releasing every jump bit early ends the rise in frame 1, except in
                           // phase 0 and while GameFlow.nextState is 10 or 11.
                           if (phase != 0 && GameFlow.nextState != 10 && GameFlow.nextState != 11) {
                              if (((GameConfig.inputState & 4) != 0 || (GameConfig.inputState & 8) != 0 || (GameConfig.inputState & 0x10) != 0) && headBumped) {
                                 entity.queuedFrame = 11;
                                 entity.velX = 0;
                                 break;
                              }

                              if ((GameConfig.inputState & 8) == 0 && (GameConfig.inputState & 4) == 0 && (GameConfig.inputState & 0x10) == 0) {
                                 entity.queuedFrame = 1;
                                 break;
                              }
                           }

                           // With GameConfig.actionHeld and a jump bit, frame 6 starts during the
                           // rise.
                           if ((GameConfig.inputState & 4) != 0 && GameConfig.actionHeld || (GameConfig.inputState & 8) != 0 && GameConfig.actionHeld
                                 || (GameConfig.inputState & 0x10) != 0 && GameConfig.actionHeld) {
                              entity.queuedFrame = 6;
                              break;
                           }

                           if (entity.velY > 0) {
                              entity.queuedFrame = 1;
                           }
                           break;
                        case 5:
                           // Off the ground, frame 5 moves back by four times velX and by velY,
                           // then stops.
                           if (!onGround) {
                              entity.posX -= entity.velX * 4;
                              entity.posY -= entity.velY;
                              entity.velX = 0;
                              entity.velY = 0;
                           }

                           entity.velX += GameUtil.multiplyFixed(-entity.velX, entity.reserved);
                           if (GameUtil.absValue(entity.velX) < 128) {
                              entity.velX = 0;
                           }

                           if (entity.velX == 0) {
                              entity.queuedFrame = 0;
                              break;
                           }

                           if ((GameConfig.inputState & 0x80) != 0 && entity.flip == 1 || (GameConfig.inputState & 0x20) != 0 && entity.flip == -1) {
                              entity.queuedFrame = 3;
                           }

                           if ((GameConfig.inputState & 0x200) != 0) {
                              if (!sideHit) {
                                 entity.queuedFrame = 7;
                                 break;
                              }

                              entity.posY += 4096;
                              entity.queuedFrame = 11;
                              break;
                           }

                           if ((GameConfig.inputState & 8) == 0 && (GameConfig.inputState & 4) == 0 && (GameConfig.inputState & 0x10) == 0) {
                              break;
                           }

                           entity.queuedFrame = 4;
                           break;
                        case 6:
                           if (((GameConfig.inputState & 4) != 0 || (GameConfig.inputState & 8) != 0 || (GameConfig.inputState & 0x10) != 0) && headBumped) {
                              entity.queuedFrame = 11;
                              entity.velX = 0;
                           }

                           // Each tick with a facing bit held queues frame 6 again, which with
                           // jumpLatched set only resets horizontal speed; once velY is 0 or more
                           // the last check wins and frame 1 starts.
                           if ((GameConfig.inputState & 0x20) != 0 || (GameConfig.inputState & 0x80) != 0) {
                              entity.queuedFrame = 6;
                           }

                           if (entity.velY >= 0) {
                              entity.queuedFrame = 1;
                           }
                           break;
                        case 7:
                           // Off the ground, frame 7 steps back twice velX and velY and sets
                           // gravity 0; the next entry restores gravity 512.
                           if (!onGround) {
                              entity.posX -= entity.velX * 2;
                              entity.posY -= entity.velY;
                              entity.velX = 0;
                              entity.velY = 0;
                              entity.gravity = 0;
                           }

                           if (entity.auxA < 0) {
                              // Braking here uses reserved scaled by 344 through multiplyFixed,
                              // then stops below 128.
                              entity.velX += GameUtil.multiplyFixed(-entity.velX, GameUtil.multiplyFixed(entity.reserved, 344));
                              if (GameUtil.absValue(entity.velX) < 128) {
                                 entity.velX = 0;
                              }
                           }

                           if (entity.velX == 0) {
                              entity.queuedFrame = 2;
                              break;
                           }

                           if (GameUtil.absValue(entity.velX) > 768) {
                              for (int count = 0; count < 2; ++count) {
                                 GameUtil.randomRange(4, 8);
                                 GameUtil.randomRange(0, 16);
                                 GameUtil.randomRange(30, 34);
                              }
                           }
                           break;
                        case 8:
                           // Frame 8 ends in frame 14 on landing; in the air, auxA reaching 0
                           // restores downward speed and the 4096 cap that entry set to 0.
                           if (!onGround) {
                              if (entity.auxA == 0) {
                                 entity.velY = 4096;
                                 entity.maxVelY = 4096;
                              }
                              break;
                           }

                           entity.queuedFrame = 14;
                           break;
                        case 9:
                           entity.velX += GameUtil.multiplyFixed(-entity.velX, entity.reserved);
                           if (GameUtil.absValue(entity.velX) < 128) {
                              entity.velX = 0;
                           }

                           // Hits land once, on the tick auxA equals 7. The attack ends at 0, or
                           // from auxA 5 down when nothing is in reach; with enemies in reach from
                           // 7 down, a jump bit chains into frame 4 and 0x200 into frame 7.
                           if (entity.auxA == 7) {
                              for (int index = 0; index < nearbyEnemyCount; ++index) {
                                 applyHit(nearbyEnemies[index]);
                              }
                           }

                           if (entity.auxA == 0) {
                              entity.queuedFrame = 0;
                              break;
                           }

                           if (entity.auxA < 6 && nearbyEnemyCount == 0) {
                              entity.queuedFrame = 0;
                              break;
                           }

                           if (nearbyEnemyCount > 0 && entity.auxA <= 7) {
                              if ((GameConfig.inputState & 4) != 0 || (GameConfig.inputState & 8) != 0 || (GameConfig.inputState & 0x10) != 0) {
                                 entity.queuedFrame = 4;
                              }

                              if ((GameConfig.inputState & 0x200) != 0) {
                                 entity.queuedFrame = 7;
                              }
                           }
                           break;
                        case 10: {
                           // hanging from a rope: slide down to the anchor and steer the swing
                           if (player.posY < player.parent.parent.posY) {
                              // The player moves 16 pixels per tick toward the anchor's Y and is
                              // clamped there.
                              player.posY += 4096;
                           }

                           if (player.posY >= player.parent.parent.posY) {
                              player.posY = player.parent.parent.posY;
                           }

                           // ropeScale is divideFixed(player Y + 17920, anchor Y + 17920), with
                           // 256 when the denominator is 0; the player's X is then shifted by the
                           // part of the rope end's swing that scale does not cover.
                           int ropeScale = player.parent.parent.posY + 17920 != 0
                                 ? GameUtil.divideFixed(player.posY + 17920, player.parent.parent.posY + 17920) : 256;
                           player.posX = player.parent.parent.posX + (player.flip == 1 ? -2048 : -2048);
                           player.posX -= player.parent.posX - GameUtil.multiplyFixed(player.parent.posX, ropeScale);
                           // Reaching the anchor with the rope in state 1 starts the rope
                           // sequence: a type-19 entity in the panel, phase 7, 64 ticks on
                           // phaseTimer, and rope state 2.
                           if (entity.parent.state == 1 && player.posY == player.parent.parent.posY) {
                              grappledEntity = spawnEntity(19, 1, 0, 0);
                              phase = 7;
                              phaseTimer = 64;
                              hudWidth = hudWideWidth;
                              hudTargetHeight = hudShortHeight;
                              entity.parent.state = 2;
                           }

                           // The sequence ends once phaseTimer is at most 1 with the rope end
                           // right of 4096 and moving right, or once phaseTimer reaches -256; the
                           // player then enters frame 21 in phase 8 holding a flip-2 entity, and
                           // the rope returns to state 0.
                           if ((phaseTimer <= 1 && entity.parent.posX > 4096 && entity.parent.velX > 0 || phaseTimer <= -256)
                                 && entity.parent.state == 2) {
                              grappledEntity.posX = 0;
                              grappledEntity.posY = 0;
                              grappledEntity.flip = 2;
                              player.queuedFrame = 21;
                              phase = 8;
                              entity.parent.state = 0;
                              player.velX = 1;
                              break;
                           }

                           if (entity.parent == null) {
                              entity.flags &= ~1;
                              break;
                           }

                           entity.flags |= 1;
                           // With no input the lean follows the rope end: swingY under 60 pixels
                           // leans fully (0 or 4), under 66 partly (1 or 3), otherwise centred.
                           if (GameConfig.inputState == 0) {
                              int swingX = entity.parent.posX >> 8;
                              int swingY = entity.parent.posY >> 8;
                              if (swingY < 60) {
                                 steerLevel = swingX < 0 ? 0 : 4;
                              } else if (swingY < 66) {
                                 steerLevel = swingX < 0 ? 1 : 3;
                              } else {
                                 steerLevel = 2;
                              }
                           }

                           // Outside the sequence a jump bit lets go toward the side the rope end
                           // is on (frame 4), and 0x200 drops off into frame 1.
                           if (entity.parent.state != 2) {
                              if ((GameConfig.inputState & 8) == 0 && (GameConfig.inputState & 0x10) == 0 && (GameConfig.inputState & 4) == 0) {
                                 if ((GameConfig.inputState & 0x200) != 0) {
                                    GameConfig.inputState = 0;
                                    player.queuedFrame = 1;
                                 }
                              } else {
                                 if (entity.parent.posX > 0) {
                                    player.flip = 1;
                                 } else {
                                    player.flip = -1;
                                 }

                                 player.queuedFrame = 4;
                              }
                           }

                           if ((GameConfig.inputState & 0x20) != 0 || (GameConfig.inputState & 0x80) != 0) {
                              // Push grows as the rope end rises: hanging straight at 17920 gives
                              // 128 + 3 * (256 - 256) = 128, at 8960 it gives 128 + 3 * 128 = 512.
                              // The anchor's velX and velY hold the rope's unit direction from the
                              // type-4 update, so the push acts along the tangent.
                              int push = 128 + 3 * (256 - (entity.parent.posY << 8) / 17920);
                              if ((GameConfig.inputState & 0x20) != 0) {
                                 if (steerLevel > 0) {
                                    --steerLevel;
                                 }

                                 entity.parent.velX += -(entity.parent.parent.velY * push) >> 8;
                                 entity.parent.velY += entity.parent.parent.velX * push >> 8;
                              } else if ((GameConfig.inputState & 0x80) != 0) {
                                 if (steerLevel < 4) {
                                    ++steerLevel;
                                 }

                                 entity.parent.velX += entity.parent.parent.velY * push >> 8;
                                 entity.parent.velY += -(entity.parent.parent.velX * push) >> 8;
                              }
                           }

                           // Centred and idle with the rope end more than 32 units off centre
                           // shows 31 or 35 by side; otherwise 29 + steerLevel, mirrored to 33 -
                           // steerLevel when facing -1.
                           if (steerLevel == 2 && GameConfig.inputState == 0 && GameUtil.absValue(player.parent.posX) > 32) {
                              if (player.parent.posX < 0) {
                                 Entity.setAnimation(player, 31);
                              } else {
                                 Entity.setAnimation(player, 35);
                              }
                           } else {
                              int level = steerLevel;
                              Entity.setAnimation(player, 29 + (player.flip == 1 ? level : 4 - level));
                           }

                           if (player.posY < player.parent.parent.posY) {
                              GameUtil.randomInt(512);
                              GameUtil.randomInt(256);
                              GameUtil.randomInt(512);
                              GameUtil.randomInt(256);
                              Entity.setAnimation(entity, 29);
                           }

                           // Input against the rope end's current direction is cleared after this
                           // tick's push.
                           if (entity.parent.velX < 0 && (GameConfig.inputState & 0x80) != 0
                                 || entity.parent.velX > 0 && (GameConfig.inputState & 0x20) != 0) {
                              GameConfig.inputState = 0;
                           }
                           break;
                        }
                        // Bit 8 moves up 4 pixels per tick and, with sideHit and no headBumped,
                        // stands and turns. 0x200 moves down at 2048 with sideHit, stands when
                        // grounded, else falls. A facing bit leaves at 1024 into frame 1.
                        case 11:
                           entity.velY = 0;
                           entity.velX = 0;
                           if ((GameConfig.inputState & 8) != 0) {
                              entity.gravity = 0;
                              entity.flags &= ~4;
                              entity.posY -= 1024;
                              if (!headBumped && sideHit) {
                                 entity.queuedFrame = 0;
                                 Options.flipDirection(entity);
                                 GameConfig.inputState = 0;
                              }
                              break;
                           }

                           if ((GameConfig.inputState & 0x200) != 0) {
                              for (int count = 0; count < 2; ++count) {
                                 GameUtil.randomRange(-2, 2);
                                 GameUtil.randomRange(-2, 2);
                                 GameUtil.randomRange(1, 4);
                                 GameUtil.randomRange(1, 4);
                              }

                              if (sideHit) {
                                 entity.gravity = 0;
                                 entity.flags |= 4;
                                 entity.velY = 2048;
                                 break;
                              }

                              if (onGround) {
                                 entity.flags &= ~4;
                                 entity.queuedFrame = 0;
                                 GameConfig.inputState = 0;
                                 entity.velY = 0;
                                 entity.velX = 0;
                                 break;
                              }

                              entity.queuedFrame = 1;
                              GameConfig.inputState = 0;
                              break;
                           }

                           if ((GameConfig.inputState & 0x20) != 0) {
                              entity.queuedFrame = 1;
                              entity.flip = -1;
                              Options.flipDirection(entity);
                              entity.velX = -1024;
                              GameConfig.inputState = 0;
                              GameConfig.inputLatch = 0;
                              break;
                           }

                           if ((GameConfig.inputState & 0x80) != 0) {
                              entity.queuedFrame = 1;
                              entity.flip = 1;
                              Options.flipDirection(entity);
                              entity.velX = 1024;
                              GameConfig.inputState = 0;
                              GameConfig.inputLatch = 0;
                              break;
                           }

                           entity.flags |= 4;
                           break;
                        // Frames 12, 13, 14, 16 and 20 return to frame 0 when their animation or
                        // timer ends; frame 18 leads into 19.
                        case 12:
                           if (animDone) {
                              entity.queuedFrame = 0;
                           }
                           break;
                        case 13:
                           if (expired) {
                              entity.queuedFrame = 0;
                           }
                           break;
                        case 14:
                           if (expired) {
                              entity.queuedFrame = 0;
                           }
                           break;
                        case 16:
                           entity.velX += GameUtil.multiplyFixed(-entity.velX, entity.reserved * 2);
                           if (GameUtil.absValue(entity.velX) < 128) {
                              entity.velX = 0;
                           }

                           if (expired) {
                              entity.queuedFrame = 0;
                           }
                           break;
                        case 17:
                           entity.velX += GameUtil.multiplyFixed(-entity.velX, entity.reserved);
                           if (GameUtil.absValue(entity.velX) < 128) {
                              entity.velX = 0;
                           }

                           // Hits what the shield touches once, when auxA reaches 5, the fifth
                           // update after entry at 10.
                           if (entity.auxA == 5) {
                              for (int index = 0; index < nearbyItemCount; ++index) {
                                 applyHit(nearbyItems[index]);
                              }
                           }

                           if (entity.auxA == 0) {
                              entity.queuedFrame = 0;
                           }
                           break;
                        case 18:
                           if (animDone) {
                              entity.queuedFrame = 19;
                           }
                           break;
                        case 19:
                           // Hits everything in both lists every tick and drains 4 mana per tick
                           // unless powerupTimer runs, so a full 256 lasts 64 ticks. It ends when
                           // 0x40 is released or mana runs out, clamping mana back into 0..256.
                           for (int index = 0; index < nearbyItemCount; ++index) {
                              applyHit(nearbyItems[index]);
                           }

                           for (int index = 0; index < nearbyEnemyCount; ++index) {
                              applyHit(nearbyEnemies[index]);
                           }

                           if (powerupTimer == 0) {
                              HudPanel.manaTarget -= 4;
                           }

                           if ((GameConfig.inputState & 0x40) != 0 && HudPanel.manaTarget > 0) {
                              break;
                           }

                           HudPanel.manaTarget = GameUtil.clamp(HudPanel.manaTarget, 0, 256);
                           entity.queuedFrame = 20;
                           break;
                        case 20:
                           if (animDone) {
                              entity.queuedFrame = 0;
                           }
                           break;
                        case 21:
                           // In these phases, in the air, the fall animation is set and the return
                           // leaves updateEntities, so entities later in the list are not updated
                           // this tick. Grounded, flag bit 4 is set and bit 1 cleared once, with
                           // animation 5 in phases 3, 4 and 9 and 1 otherwise.
                           switch (phase) {
                              case 0:
                              case 3:
                              case 4:
                              case 6:
                              case 9:
                              case 10:
                              case 11:
                                 if (!onGround) {
                                    Entity.setAnimation(entity, 4);
                                    return;
                                 }

                                 if ((player.flags & 4) == 0) {
                                    player.flags |= 4;
                                    player.flags &= ~1;
                                    if (phase != 3 && phase != 4 && phase != 9) {
                                       Entity.setAnimation(entity, 1);
                                       break;
                                    }

                                    Entity.setAnimation(entity, 5);
                                 }
                                 break;
                              default:
                                 break;
                           }

                           // Phase input counts only once the panel is fully open.
                           if (hudHeight != hudTargetHeight) {
                              break;
                           }

                           // Each phase waits for one input and queues the frame it leads to;
                           // phase 1 waits for 0x200 and queues frame 8, phase 10 waits for 0x40
                           // and queues frame 19.
                           switch (phase) {
                              case 0:
                                 if ((GameConfig.inputState & 8) != 0) {
                                    player.velX = player.flip;
                                    player.queuedFrame = 4;
                                 }
                                 break;
                              case 1:
                                 if ((GameConfig.inputState & 0x200) != 0) {
                                    player.queuedFrame = 8;
                                 }
                                 break;
                              case 2:
                                 if ((GameConfig.inputState & 8) != 0) {
                                    player.queuedFrame = 6;
                                 }
                                 break;
                              case 3:
                              case 4:
                                 if ((GameConfig.inputState & 0x200) != 0) {
                                    player.queuedFrame = 7;
                                 }
                                 break;
                              case 5:
                                 if ((GameConfig.inputState & 0x20) != 0) {
                                    entity.velX = 0;
                                    player.queuedFrame = 17;
                                 }
                                 break;
                              case 6:
                                 if ((GameConfig.inputState & 0x80) != 0) {
                                    player.queuedFrame = 3;
                                 }
                                 break;
                              case 7:
                                 if ((GameConfig.inputState & 0x20) == 0 && (GameConfig.inputState & 0x80) == 0) {
                                    break;
                                 }

                                 player.queuedFrame = 1;
                                 break;
                              case 8:
                                 if ((GameConfig.inputState & 8) != 0) {
                                    player.queuedFrame = 4;
                                 }
                                 break;
                              case 9:
                                 if ((GameConfig.inputState & 0x200) != 0) {
                                    player.posY += 4096;
                                    player.queuedFrame = 11;
                                 }
                                 break;
                              case 10:
                                 if ((GameConfig.inputState & 0x40) != 0) {
                                    player.queuedFrame = 19;
                                 }
                                 break;
                              case 11:
                                 if ((GameConfig.inputState & 0x40) != 0) {
                                    player.queuedFrame = 0;
                                 }
                                 break;
                              default:
                                 break;
                           }
                           break;
                        // After the knockback from type 44, frame 22 lands into frame 5 once its
                        // timer is out.
                        case 22:
                           if (onGround && expired) {
                              entity.queuedFrame = 5;
                           }
                           break;
                        default:
                           break;
                     }

                     // Cleared so type-20 entities have to set them again.
                     headBumped = false;
                     sideHit = false;
                     break;
                  }
                  case 1:
                  case 2:
                  case 35: {
                     // strikeFrame marks the single tick of the strike timer on which damage can
                     // be dealt.
                     boolean canStrike = inAttackRange && facingPlayer;
                     boolean inReach = GameUtil.absValue(entity.posX - player.posX) < sightRange[entity.type] && canStrike;
                     boolean strikeFrame = false;
                     if (entity.type == 35 && entity.auxA == 14) {
                        strikeFrame = true;
                     }

                     if (entity.type == 1 && entity.auxA == 12) {
                        strikeFrame = true;
                     }

                     if (entity.type == 2 && entity.auxA == 2) {
                        strikeFrame = true;
                     }

                     switch (entity.frame) {
                        case 0: {
                           // A tileAt of -3 at a point 8 pixels past the leading edge and 8 pixels
                           // below the bottom counts as a ledge; a chase is not started toward a
                           // ledge or with a side contact.
                           boolean ledgeAhead = Options.tileAt(entity.posX + 2048 * entity.flip + (entity.flip == 1 ? entity.getRight() << 8 : 0),
                                 entity.posY + (entity.getBottom() << 8) + 2048) == -3;
                           boolean blocked = (entity.mark & 6) != 0;
                           if (timerDone && entity.state == 1) {
                              entity.queuedFrame = 1;
                           }

                           if (canStrike && !ledgeAhead && !blocked) {
                              entity.queuedFrame = 2;
                           }
                           continue;
                        }
                        case 1:
                        case 2: {
                           boolean ledgeAhead = Options.tileAt(entity.posX + entity.velX * entity.flip + (entity.flip == 1 ? entity.getRight() << 8 : 0),
                                 entity.posY + (entity.getBottom() << 8) + 2048) == -3;
                           boolean blocked = (entity.mark & 6) != 0;
                           // Moving toward a ledge or a side contact undoes this tick's step and
                           // returns to frame 0.
                           if (ledgeAhead || blocked) {
                              entity.queuedFrame = 0;
                              entity.posX -= entity.velX;
                           }

                           if (entity.frame == 1) {
                              if (timerDone) {
                                 entity.queuedFrame = 0;
                              }

                              if (canStrike) {
                                 entity.queuedFrame = 2;
                              }
                              continue;
                           }

                           if (!canStrike) {
                              entity.queuedFrame = 0;
                           }

                           // inReach needs both the sight range and canStrike; type 35 goes
                           // through frame 4 first, the others strike at once in frame 3.
                           if (inReach) {
                              if (entity.type == 35) {
                                 entity.queuedFrame = 4;
                                 continue;
                              }

                              entity.queuedFrame = 3;
                           }
                           continue;
                        }
                        case 3:
                           // 10 damage on the strike tick only; type 2 then goes through frames 6
                           // and 7.
                           if (strikeFrame && inReach) {
                              damagePlayerFrom(10, entity);
                           }

                           if (timerDone) {
                              if (entity.type == 2) {
                                 entity.queuedFrame = 6;
                                 continue;
                              }

                              entity.queuedFrame = 0;
                           }
                           continue;
                        case 4:
                           if (timerDone) {
                              entity.queuedFrame = 3;
                           }
                           continue;
                        case 6:
                           if (timerDone) {
                              entity.queuedFrame = 7;
                           }
                           continue;
                        case 7:
                           if (animDone) {
                              entity.queuedFrame = 0;
                           }
                           continue;
                        case 8:
                           if (timerDone) {
                              entity.queuedFrame = 0;
                           }
                           continue;
                        case 253:
                           if (timerDone) {
                              entity.alive = false;
                           }
                           continue;
                        default:
                           continue;
                     }
                  }
                  case 4:
                     // While the player is in frame 21 the rope's timer is held by adding back the
                     // tick's decrement, and the rope does not move.
                     if (player.frame == 21) {
                        ++entity.auxA;
                        break;
                     }

                     // swinging rope end, kept at a fixed distance from the anchor
                     switch (entity.frame) {
                        case 0: {
                           // Near the centre and nearly still, the rope end is given velX -256.
                           if (GameUtil.absValue(entity.posX) <= 64 && GameUtil.absValue(entity.velX) <= 128) {
                              entity.velX = -256;
                              continue;
                           }

                           // Moves, normalises the offset with approxDistance into a direction
                           // scaled by 256, stores it in the anchor's velocity for the steering
                           // code, and pins the length to 17920. Gravity 1024 is added, then
                           // velocity is reduced to its tangential part times 248/256, about 3
                           // percent lost per tick.
                           entity.posX += entity.velX;
                           entity.posY += entity.velY;
                           int length = GameUtil.approxDistance(entity.posX, entity.posY);
                           int dirX = (entity.posX << 8) / length;
                           int dirY = (entity.posY << 8) / length;
                           entity.parent.velX = dirX;
                           entity.parent.velY = dirY;
                           entity.posX = dirX * 17920 >> 8;
                           entity.posY = dirY * 17920 >> 8;
                           entity.velY += 1024;
                           int tangent = dirY * entity.velX - dirX * entity.velY >> 8;
                           int damped = tangent * 248 >> 8;
                           entity.velX = dirY * damped >> 8;
                           entity.velY = -dirX * damped >> 8;
                           continue;
                        }
                        case 1: {
                           // With the player attached auxA stays at 16, and handleCollision only
                           // allows a grab at 0 or below, so a released rope cannot be grabbed for
                           // 16 ticks. Above 8960 the swing keeps only 133/256 of its speed.
                           entity.auxA = 16;
                           entity.posX += entity.velX;
                           entity.posY += entity.velY;
                           int length = GameUtil.approxDistance(entity.posX, entity.posY);
                           int dirX = (entity.posX << 8) / length;
                           int dirY = (entity.posY << 8) / length;
                           entity.parent.velX = dirX;
                           entity.parent.velY = dirY;
                           entity.posX = dirX * 17920 >> 8;
                           entity.posY = dirY * 17920 >> 8;
                           entity.velY += 1024;
                           int tangent = dirY * entity.velX - dirX * entity.velY >> 8;
                           int damping = 248;
                           if (entity.posY < 8960) {
                              damping = 133;
                           }

                           int damped = tangent * damping >> 8;
                           entity.velX = dirY * damped >> 8;
                           entity.velY = -dirX * damped >> 8;
                           continue;
                        }
                        case 2:
                           entity.queuedFrame = 0;
                           continue;
                        default:
                           continue;
                     }
                  case 5: {
                     // State-1 coins vanish when their timer ends and count as coins. Others
                     // bounce when tileAt below them gives -1 or -2, keeping 240/256 of their
                     // speed with vertical speed reversed. A coin spawned with auxA 4 is removed
                     // once it drops below -99, 104 ticks later.
                     if (entity.state == 1) {
                        if (expired) {
                           entity.alive = false;
                           ++coins;
                        }
                        break;
                     }

                     int tile = Options.tileAt(entity.posX, entity.posY + (Assets.entityBoxH[entity.type] << 8) + 256);
                     if (tile == -2 || tile == -1) {
                        entity.velX = GameUtil.multiplyFixed(entity.velX, 240);
                        entity.velY = -GameUtil.multiplyFixed(entity.velY, 240);
                     }

                     if (entity.auxA < -99) {
                        entity.alive = false;
                     }
                     break;
                  }
                  case 7:
                  case 12:
                  case 43:
                  case 45:
                     // Types 7, 12, 43 and 45 cycle from frame 0 to 1 to 2 and back on their
                     // timers; frame 4 returns to 0, and frame 253 removes them.
                     switch (entity.frame) {
                        case 0:
                           if (timerDone) {
                              entity.queuedFrame = 1;
                           }
                           continue;
                        case 1:
                           if (timerDone) {
                              entity.queuedFrame = 2;
                           }
                           continue;
                        case 2:
                           if (timerDone) {
                              entity.queuedFrame = 0;
                              if (entity.type == 43 && entity.state > 0) {
                                 entity.queuedFrame = 1;
                              }
                           }
                           continue;
                        case 4:
                           if (timerDone) {
                              entity.queuedFrame = 0;
                           }
                           continue;
                        case 253:
                           if (timerDone) {
                              entity.alive = false;
                           }
                           continue;
                        default:
                           continue;
                     }
                  case 8:
                  case 13:
                  case 17:
                  case 27:
                  case 28:
                  case 36:
                  case 72:
                     // Touching one while alive (auxB above 0), within 9000 horizontally and less
                     // than 16 pixels above the player, removes types 93, 101, 102 and 107, stops
                     // the player in frame 0, exempts this entity from culling and issues
                     // GameFlow.onCommand(4).
                     if (entity.auxB > 0 && GameUtil.absValue(entity.posX - player.posX) < 9000 && entity.posY - player.posY > -4096) {
                        for (Entity other = Entity.activeHead; other != null; other = other.next) {
                           switch (other.type) {
                              case 93:
                              case 101:
                              case 102:
                              case 107:
                                 other.posX = -1000;
                                 other.posY = -1000;
                                 other.alive = false;
                                 break;
                              default:
                                 break;
                           }
                        }

                        player.velX = 0;
                        setEntityState(player, player.frame, 0);
                        if ((player.mark & 1) == 0) {
                           Entity.setAnimation(player, 4);
                        }

                        entity.flags |= 0x100;
                        GameFlow.onCommand(4);
                     }
                     break;
                  case 11:
                     switch (entity.frame) {
                        case 0:
                           // Bit 0x40 while the player overlaps a 16-pixel strip beside this type
                           // 11, at its right edge when the player faces -1 or 16 pixels to its
                           // left when facing 1, places the player against it in frame 16 and
                           // starts its two-tick countdown.
                           if ((GameConfig.inputState & 0x40) != 0) {
                              int crateX = entity.posX;
                              int reachX = player.flip == -1 ? Assets.entityBoxW[entity.type] << 8 : -4096;
                              if (GameUtil.rectsIntersect(player.posX, player.posY, player.getWidth() << 8, player.getHeight() << 8, crateX + reachX, entity.posY,
                                    4096, entity.getHeight() << 8)) {
                                 Entity.placeNear(entity, player, player.flip * -1);
                                 player.queuedFrame = 16;
                                 entity.queuedFrame = 1;
                              }
                           }
                           continue;
                        case 1:
                           if (expired) {
                              entity.queuedFrame = 2;
                           }
                           continue;
                        case 2:
                           // Once its timer is out on the ground it slows to 208/256 per tick and
                           // goes to frame 3 when stopped.
                           if (entity.auxA <= 0 && onGround) {
                              entity.velX = GameUtil.multiplyFixed(entity.velX, 208);
                              if (GameUtil.absValue(entity.velX) < 128) {
                                 entity.velX = 0;
                              }
                           }

                           if (entity.velX == 0) {
                              entity.queuedFrame = 3;
                           }

                           GameUtil.randomInt(Assets.entityBoxW[entity.type] << 8);
                           continue;
                        case 3:
                           // When frame 3 ends it is replaced by four type-123 entities, 12 pixels
                           // out to each side, above and below.
                           if (expired) {
                              entity.alive = false;
                              spawnEntity(123, 1, entity.posX - 3072, entity.posY - 3584);
                              spawnEntity(123, 1, entity.posX + 3072, entity.posY - 3584);
                              spawnEntity(123, 1, entity.posX + 3072, entity.posY + 2560);
                              spawnEntity(123, 1, entity.posX - 3072, entity.posY + 2560);
                           }
                           continue;
                        default:
                           continue;
                     }
                  case 16:
                     // Type 16 idles and turns on each timeout; able to attack with the player not
                     // immune, it goes through frame 4 into frame 1, moving at 1792 until it loses
                     // the player, gets close, or meets tileAt -2 or a side contact, when it steps
                     // back 2 pixels.
                     switch (entity.frame) {
                        case 0:
                           if (expired) {
                              entity.flip *= -1;
                              entity.queuedFrame = 0;
                              continue;
                           }

                           if (canAttack && invulnTimer == 0) {
                              entity.queuedFrame = 4;
                           }
                           continue;
                        case 1: {
                           boolean wallAhead = Options.tileAt(entity.posX, entity.posY + (Assets.entityBoxH[entity.type] << 8) - 1024) == -2 || hitSide;
                           if (!canAttack) {
                              entity.queuedFrame = 2;
                              continue;
                           }

                           if (closeToPlayer) {
                              entity.queuedFrame = 2;
                              continue;
                           }

                           if (wallAhead) {
                              entity.posX -= 512 * entity.flip;
                              entity.queuedFrame = 3;
                              continue;
                           }

                           entity.velX = 1792 * entity.flip;
                           continue;
                        }
                        case 2: {
                           boolean wallAhead = Options.tileAt(entity.posX, entity.posY + (Assets.entityBoxH[entity.type] << 8) - 1024) == -2 || hitSide;
                           entity.velX = GameUtil.multiplyFixed(entity.velX, 192);
                           if (GameUtil.absValue(entity.velX) < 128) {
                              entity.velX = 0;
                           }

                           if (!hitCeiling && !wallAhead) {
                              if (entity.velX == 0) {
                                 entity.queuedFrame = 3;
                              }
                              continue;
                           }

                           entity.posX -= 512 * entity.flip;
                           entity.queuedFrame = 3;
                           continue;
                        }
                        case 3:
                           if (expired) {
                              entity.queuedFrame = 0;
                           }
                           continue;
                        case 4:
                           if (expired) {
                              entity.queuedFrame = 1;
                           }
                           continue;
                        case 253:
                           if (expired) {
                              entity.alive = false;
                           }
                           continue;
                        default:
                           continue;
                     }
                  case 19:
                     // In state 0 it shows its active animation while the player is between 80
                     // pixels left and 8 pixels right of it, and animation 0 otherwise. In other
                     // states the player within 32 pixels grabs it into frame 21 with phase state
                     // - 1.
                     if (entity.state == 0) {
                        if (player.posX > entity.posX - 20480 && player.posX < entity.posX + 2048) {
                           if (entity.flip >= 12 && entity.flip != 22) {
                              entity.flip -= 10;
                              Entity.setAnimation(entity, entity.flip);
                              if (entity.flip == 5) {
                                 Entity.setAnimation(entity, 10);
                              }
                           }
                           break;
                        }

                        if (entity.flip < 12) {
                           entity.flip += 10;
                           Entity.setAnimation(entity, entity.flip);
                           if (entity.flip == 15) {
                              Entity.setAnimation(entity, 5);
                           }
                        }

                        Entity.setAnimation(entity, 0);
                        break;
                     }

                     if (player.posX > entity.posX - 8192 && player.posX < entity.posX + 8192 && player.frame != 21) {
                        player.queuedFrame = 21;
                        phase = entity.state - 1;
                        grappledEntity = entity;
                        grappledEntity.flags |= 2;
                        grappledEntity.posX = 0;
                        grappledEntity.posY = 0;
                        entity.flip -= 10;
                     }
                     break;
                  case 20: {
                     // reach is the type-0 box width, doubled in player frames 1, 4, 6 and 11.
                     // With this entity within that reach right of the player, the player's Y plus
                     // its unscaled box height inside this entity's span sets headBumped, moving a
                     // frame-11 player 6 pixels left of it; the bottom plus 2 pixels inside the
                     // span sets sideHit.
                     int reach = Assets.entityBoxW[0] << 8;
                     if (player.frame == 4 || player.frame == 1 || player.frame == 6 || player.frame == 11) {
                        reach *= 2;
                     }

                     if (entity.posX >= player.posX && player.posX + reach >= entity.posX) {
                        int height = Assets.entityBoxH[player.type] << 8;
                        int handY = (height >> 8) + player.posY;
                        int footY = height + player.posY + 512;
                        if (entity.posY < handY && handY < entity.posY + entity.velY) {
                           if (player.frame == 11) {
                              player.posX = entity.posX - 1536;
                           }

                           headBumped = true;
                        }

                        if (entity.posY < footY && footY < entity.posY + entity.velY) {
                           sideHit = true;
                        }
                     }
                     break;
                  }
                  case 22:
                     if (entity.state == 69 && GameUtil.randomInt(2) == 0
                           && (entity.frame == 0 || entity.frame == 2 || entity.frame == 254 || entity.frame == 253)) {
                        GameUtil.randomRange(-4, 34);
                     }

                     // Faces the player and leaps when it can attack and is close; in state 69, or
                     // in stage 6, it leaps whenever in frame 0. Landing waits out its timer,
                     // except in state 69.
                     switch (entity.frame) {
                        case 0:
                           entity.flip = entity.posX < player.posX ? 1 : -1;
                           if (canAttack) {
                              Entity.setAnimation(entity, 10);
                           } else {
                              Entity.setAnimation(entity, 0);
                           }

                           if (canAttack && closeToPlayer) {
                              entity.queuedFrame = 1;
                           }

                           if (entity.state == 69) {
                              entity.queuedFrame = 1;
                           }

                           if (stage == 6) {
                              entity.queuedFrame = 1;
                           }
                           continue;
                        case 1:
                        case 3:
                           if (onGround) {
                              entity.queuedFrame = 2;
                           }
                           continue;
                        case 2:
                           if (!expired && entity.state != 69) {
                              continue;
                           }

                           entity.queuedFrame = 0;
                           continue;
                        case 253:
                           if (expired) {
                              entity.alive = false;
                           }
                           continue;
                        case 254:
                           if (expired) {
                              entity.queuedFrame = 0;
                           }
                           continue;
                        default:
                           continue;
                     }
                  case 23:
                     // Waits, winds up for 16 ticks, moves until its timer ends or a ledge lies
                     // maxVelX ahead, then pauses 48 ticks.
                     switch (entity.frame) {
                        case 0:
                           entity.flip = player.posX < entity.posX ? -1 : 1;
                           if (canAttack && playerLevel) {
                              entity.queuedFrame = 1;
                           }
                           continue;
                        case 1:
                           if (expired) {
                              entity.queuedFrame = 2;
                           }
                           continue;
                        case 2: {
                           boolean ledgeAhead = Options.tileAt(entity.posX + entity.maxVelX * entity.flip + (entity.flip == 1 ? entity.getRight() << 8 : 0),
                                 entity.posY + (entity.getBottom() << 8) + 2048) == -3;
                           if (expired) {
                              entity.queuedFrame = 3;
                           }

                           if (ledgeAhead) {
                              entity.queuedFrame = 3;
                           }
                           continue;
                        }
                        case 3:
                           if (expired) {
                              entity.queuedFrame = 0;
                           }
                           continue;
                        case 253:
                           if (expired) {
                              entity.alive = false;
                           }
                           continue;
                        case 254:
                           if (expired) {
                              entity.queuedFrame = 0;
                           }
                           continue;
                        default:
                           continue;
                     }
                  case 26:
                     if (GameUtil.randomInt(100) <= 10) {
                        GameUtil.randomInt(Assets.entityBoxW[entity.type] << 8);
                     }
                     break;
                  case 44:
                     switch (entity.frame) {
                        case 0:
                           entity.flip = player.posX < entity.posX ? -1 : 1;
                           if (canAttack) {
                              entity.queuedFrame = 1;
                           }
                           continue;
                        case 1:
                           entity.flip = player.posX < entity.posX ? -1 : 1;
                           entity.velX += 128 * entity.flip;
                           if (!canAttack) {
                              entity.queuedFrame = 0;
                           }
                           continue;
                        case 2:
                        case 3:
                           if (expired) {
                              entity.queuedFrame = 0;
                           }
                           continue;
                        case 253:
                           if (expired) {
                              entity.alive = false;
                           }
                           continue;
                        default:
                           continue;
                     }
                  case 47: {
                     // State 0 triggers within 16 pixels horizontally, other states within 16
                     // pixels vertically; the player's position becomes the respawn point and this
                     // entity is removed.
                     boolean reached = entity.state == 0 ? GameUtil.absValue(entity.posX - player.posX) < 4096
                           : GameUtil.absValue(entity.posY - player.posY) < 4096;
                     if (reached) {
                        entity.alive = false;
                        savedX = player.posX;
                        savedY = player.posY;
                     }
                     break;
                  }
                  case 51:
                     // An armed spawner releases its enemy only while off-screen, inserted right
                     // after the player in the list, facing the player and carrying the spawner's
                     // extra, then marks itself dead.
                     if (entity.frame == 1 && !Camera.isObjectVisible(entity)) {
                        Entity spawned = spawnEntity(entity.state, 2, entity.posX, entity.posY);
                        spawned.extra = entity.extra;
                        spawned.flip = player.posX < spawned.posX ? -1 : 1;
                        entity.alive = false;
                     }
                     break;
                  case 52:
                     // Frame 1 is removed once off-screen; frame 2 waits out its timer first.
                     switch (entity.frame) {
                        case 1:
                           if (!Camera.isObjectVisible(entity)) {
                              entity.alive = false;
                           }
                           continue;
                        case 2:
                           if (expired) {
                              entity.queuedFrame = 1;
                           }
                           continue;
                        default:
                           continue;
                     }
                  case 53:
                     switch (entity.frame) {
                        case 0:
                           if (expired) {
                              entity.queuedFrame = 1;
                           }
                           continue;
                        case 1: {
                           boolean ledgeAhead = Options.tileAt(entity.posX + entity.maxVelX * entity.flip + (entity.flip == 1 ? entity.getRight() << 8 : 0),
                                 entity.posY + (entity.getBottom() << 8) + 2048) == -3;
                           if (ledgeAhead) {
                              entity.posX -= entity.velX;
                              entity.queuedFrame = 0;
                           }

                           if (expired) {
                              entity.queuedFrame = 0;
                           }
                           continue;
                        }
                        case 2: {
                           boolean ledgeAhead = Options.tileAt(entity.posX + entity.maxVelX * entity.flip + (entity.flip == 1 ? entity.getRight() << 8 : 0),
                                 entity.posY + (entity.getBottom() << 8) + 2048) == -3;
                           if (expired) {
                              entity.queuedFrame = 1;
                           }

                           if (ledgeAhead) {
                              entity.posX -= entity.velX;
                              entity.queuedFrame = 0;
                           }
                           continue;
                        }
                        case 3:
                           if (expired) {
                              entity.queuedFrame = 0;
                           }
                           continue;
                        default:
                           continue;
                     }
                  case 90:
                     // Moves 8 pixels right and rises by velY each tick.
                     entity.posX += 2048;
                     entity.posY -= entity.velY;
                     break;
                  case 93:
                     // Waits for its first timer, then for 25 ticks speeds up by 256 per tick,
                     // drifts down in state 0 or up otherwise, and switches flag bit 2 on
                     // alternate ticks once auxA is below 5.
                     if (entity.frame == 0) {
                        if (expired) {
                           entity.frame = 1;
                           entity.auxA = 25;
                        }
                        break;
                     }

                     if (entity.frame == 1) {
                        entity.velX += 256 * entity.flip;
                        if (entity.state == 0) {
                           entity.posY += 256;
                        } else {
                           entity.posY -= 256;
                        }

                        if (entity.auxA < 5) {
                           if (entity.auxA % 2 == 0) {
                              entity.flags |= 2;
                           } else {
                              entity.flags &= ~2;
                           }
                        }

                        if (expired) {
                           entity.alive = false;
                        }
                     }
                     break;
                  case 95:
                     // Rearms when its parent is in frame 0 and fires one type-102 shot with
                     // lifetime 80 when the parent is in frame 2. Once the parent is in frame 253
                     // it takes its world position and detaches.
                     if (entity.parent != null) {
                        if (entity.parent.frame == 0) {
                           entity.state = 0;
                        }

                        if (entity.parent.frame == 2 && entity.state == 0) {
                           entity.state = 1;
                           Entity shot = spawnEntity(102, 1, 0, entity.posY + entity.parent.posY + 1024);
                           shot.auxA = 80;
                           Entity.placeNear(entity, shot, entity.flip);
                           shot.velX = entity.flip * 1024;
                           Entity.setAnimation(entity, 2);
                        }
                     }

                     if (entity.parent != null && entity.parent.frame == 253) {
                        entity.posX += entity.parent.posX;
                        entity.posY += entity.parent.posY;
                        entity.parent = null;
                     }
                     break;
                  case 101:
                  case 107:
                     // Types 101 and 107 remain until they hit something, or until their timer has
                     // run out while off-screen; a 101 leaves a type-123 entity.
                     if (!hitOther && (!expired || Camera.isObjectVisible(entity))) {
                        break;
                     }

                     if (entity.type == 101) {
                        spawnEntity(123, 1, entity.posX, entity.posY);
                     }

                     entity.alive = false;
                     break;
                  case 102:
                     // Removed on timeout, or on a hit while its Y is positive, which in state 1
                     // also shakes the camera and leaves a type-123 entity.
                     GameUtil.randomInt(768);
                     if (expired) {
                        entity.alive = false;
                     }

                     if (hitOther && entity.posY > 0) {
                        if (entity.state == 1) {
                           Camera.startShake(0, 4, 4, 90, 1536, 7);
                        }

                        spawnEntity(123, 1, entity.posX, entity.posY);
                        entity.alive = false;
                     }
                     break;
                  case 127:
                     // Stage 4: moves 2 pixels left per tick but never more than 60 pixels left of
                     // the player, is pushed back when past camera plus margin, follows the
                     // player's Y and drops type-123 entities at random.
                     switch (stage) {
                        case 4:
                           entity.posX -= 512;
                           if (entity.posX < player.posX - 15360) {
                              entity.posX = player.posX - 15360;
                           }

                           if (entity.posX > Camera.currentX + GameConfig.cameraMargin) {
                              entity.posX -= 1280;
                           }

                           entity.posY = player.posY;
                           if (GameUtil.randomInt(3) == 0) {
                              int lift = GameUtil.randomInt(2);
                              spawnEntity(123, 1, entity.posX + (GameUtil.randomInt(GameConfig.screenWidth) << 8),
                                    entity.posY - (lift * GameUtil.randomInt(GameConfig.viewportHeight - 15) << 8));
                           }

                           if (GameUtil.randomInt(2) == 0) {
                              spawnEntity(123, 1, entity.posX, entity.posY - (GameUtil.randomInt(GameConfig.viewportHeight - 15) << 8));
                           }

                           GameUtil.randomInt(25);
                           GameUtil.randomInt(GameConfig.viewportHeight - 15);
                           GameUtil.randomInt(8);
                           continue;
                        case 5:
                           // Stage 5: rises velY per tick at the camera's X; once its Y is above
                           // the player's, health becomes 0 and updateFrame ends the attempt.
                           entity.posY -= entity.velY;
                           entity.posX = Camera.currentX;
                           if (entity.posY < player.posY) {
                              if (player.frame == 1) {
                                 Entity puff = spawnEntity(89, 1, player.posX, player.posY);
                                 Entity.setAnimation(puff, 2);
                              }

                              player.auxB = 0;
                           }
                           continue;
                        default:
                           continue;
                     }
                  default:
                     break;
               }
            } else {
               // fell below the bottom of the map
               entity.flags |= 2;
               Entity puff = spawnEntity(89, 1, entity.posX, entity.posY);
               Entity.setAnimation(puff, 2);
               if (entity == player) {
                  player.queuedFrame = 23;
               }
            }
         }
      }
   }

   /**
    * Reacts to one touching pair on behalf of entity; the dispatch is on entity's type, so the
    * reverse pair's call decides what happens to the other side.
    */
   public static final void handleCollision(Entity entity, Entity other) {
      switch (entity.type) {
         case 0:
         case 91:
            // An enemy not in frame 253 hurts the player unless the player is in frame 8 or 19,
            // when the contact becomes an applyHit. Damage only comes on attacking frames: 20 from
            // type 16 unless the player is in frame 4 or 7, 30 from state-69 type 22 and 10 from
            // other type 22, 5 from type 23 unless in frame 7, and 10 from type 44 with knockback
            // into frame 22.
            if (isEnemyType(other.type) && other.frame != 253) {
               if (player.frame != 8 && player.frame != 19) {
                  switch (other.type) {
                     case 16:
                        if (other.frame == 2 && player.frame != 4 && player.frame != 7) {
                           damagePlayerFrom(20, other);
                        }
                        break;
                     case 22:
                        if (other.frame != 1 && other.frame != 3) {
                           break;
                        }

                        if (other.state == 69) {
                           damagePlayerFrom(30, other);
                           break;
                        }

                        damagePlayerFrom(10, other);
                        break;
                     case 23:
                        if (other.frame == 2 && player.frame != 7) {
                           damagePlayerFrom(5, other);
                        }
                        break;
                     case 44:
                        if (other.frame == 1 && player.frame != 7) {
                           if (invulnTimer <= 0) {
                              damagePlayerFrom(10, other);
                              entity.velX = 1536 * other.flip;
                              entity.velY = -2048;
                              entity.queuedFrame = 22;
                           }

                           other.queuedFrame = 3;
                        }
                        break;
                     default:
                        break;
                  }
                  return;
               }

               applyHit(other);
               return;
            }

            switch (other.type) {
               // A rope is grabbed only from player frames 1, 4 or 6 and once its auxA is at most
               // 0.
               case 4:
                  switch (player.frame) {
                     case 1:
                     case 4:
                     case 6:
                        if (other.auxA <= 0) {
                           entity.queuedFrame = 10;
                           other.queuedFrame = 1;
                        }
                        return;
                     default:
                        return;
                  }
               // A state-1 coin is not collected by touch; it vanishes on its own timer in
               // updateEntities.
               case 5:
                  if (other.state == 1) {
                     break;
                  }
               case 24:
               case 39:
               case 48:
               case 49:
               case 50:
               case 54:
                  // Pickups wait until auxA is at most 0. A coin adds one coin and 10 score; 48
                  // sets health to 100; 49 gives 240 ticks of immunity with quakeActive; 50 fills
                  // mana and starts 240 powerup ticks.
                  if (other.auxA <= 0) {
                     other.alive = false;
                     if (other.type == 5) {
                        ++coins;
                        score += 10;
                     } else if (other.type == 48) {
                        player.auxB = 100;
                        for (int count = 0; count < 16; ++count) {
                           GameUtil.randomRange(player.posX - 2048, player.posX + (Assets.entityBoxW[player.type] << 8));
                           GameUtil.randomInt(256);
                        }
                     } else if (other.type == 49) {
                        invulnTimer = 240;
                        quakeActive = true;
                     } else if (other.type == 50) {
                        HudPanel.manaTarget = 256;
                        powerupTimer = 240;
                     }

                     spawnEntity(89, 1, other.posX, other.posY);
                  }
                  break;
               case 6:
                  // Touching type 6 in its frame 0 outside player frames 1, 4 and 6 scores 250 and
                  // a kill, drops its loot and moves it to frame 1.
                  if (other.frame == 0 && player.frame != 4 && player.frame != 1 && player.frame != 6) {
                     score += 250;
                     ++kills;
                     dropLoot(other);
                     other.queuedFrame = 1;
                     spawnEntity(89, 1, other.posX, other.posY);
                  }
                  break;
               case 10:
               case 46:
                  // Types 10 and 46 open only to player frames 8 and 19 while in their frame 0;
                  // from frame 8 the player bounces into frame 4.
                  if (entity.frame != 8 && entity.frame != 19 || other.frame != 0) {
                     break;
                  }

                  Entity.setAnimation(other, 2);
                  other.flags |= 8;
                  other.queuedFrame = 2;
                  other.frame = 2;
                  Options.setSolid(other, false);
                  dropLoot(other);
                  if (entity.frame == 8) {
                     player.queuedFrame = 4;
                  }
                  break;
               case 15:
                  damagePlayer(10);
                  break;
               case 25:
                  GameFlow.onCommand(1);
                  break;
               // The cases fall through: a 101 first spawns a type 123; 101, 93 and 107 are marked
               // dead; all of these plus 26 and 102 deal 10 damage.
               case 101:
                  spawnEntity(123, 1, other.posX, other.posY);
               case 93:
               case 107:
                  other.alive = false;
               case 26:
               case 102:
                  damagePlayerFrom(10, other);
                  break;
               case 52:
                  other.queuedFrame = 1;
                  break;
               case 53:
                  if (player.frame != 0 && player.frame != 2) {
                     other.queuedFrame = 2;
                  }
                  break;
               // Ignored in menu mode 4. A frame-11 player gets flag bit 4 and frame and
               // queuedFrame 255, so no change is pending; in stage 7, unless in frame 10, the
               // player is also stopped. Then GameFlow.onCommand(0) is issued.
               case 76:
                  if (GameFlow.menuMode == 4) {
                     break;
                  }

                  if (player.frame == 11) {
                     player.flags |= 4;
                     player.queuedFrame = 255;
                     player.frame = 255;
                  }

                  if (stage == 7 && player.frame != 10) {
                     Entity.setAnimation(player, 0);
                     player.velX = 0;
                     player.velY = 0;
                     player.queuedFrame = 255;
                     player.frame = 255;
                  }

                  GameFlow.onCommand(0);
                  break;
               default:
                  break;
            }
            return;
         case 11:
            // A moving type 11 (frame not 0) breaks on another type 11 (both), an enemy (killed),
            // a type 26, or a type 10 or 46 not yet in frame 2, which it opens with loot.
            if (entity.frame != 0) {
               if (other.type == 11) {
                  entity.auxA = 0;
                  entity.queuedFrame = 3;
                  other.auxA = 0;
                  other.queuedFrame = 3;
                  return;
               }

               if (other.type != 10 && other.type != 46) {
                  if (isEnemyType(other.type) && other.frame != 253) {
                     entity.auxA = 0;
                     entity.queuedFrame = 3;
                     markDead(other);
                     return;
                  }

                  if (other.type == 26 && entity.frame != 3 && entity.queuedFrame != 3) {
                     entity.auxA = 0;
                     entity.queuedFrame = 3;
                     return;
                  }
                  break;
               }

               if (other.frame != 2) {
                  entity.auxA = 0;
                  entity.queuedFrame = 3;
                  Entity.setAnimation(other, 2);
                  other.flags |= 8;
                  other.frame = 2;
                  other.queuedFrame = 2;
                  Options.setSolid(other, false);
                  dropLoot(other);
                  return;
               }
            }
            break;
         case 52:
            if (other.type == 52 && other.frame == 0) {
               other.queuedFrame = 2;
            }
            break;
         case 93:
            // Type 93 is removed on hitting type 10 and breaks a type 11 on contact.
            switch (other.type) {
               case 10:
                  entity.alive = false;
                  break;
               case 11:
                  entity.alive = false;
                  other.auxA = 0;
                  other.queuedFrame = 3;
                  break;
               default:
                  break;
            }
            return;
         case 107:
            // In stage 2 a type 107 kills any enemy it touches; type 10 stops it and type 11 is
            // broken by it.
            if (stage == 2 && isEnemyType(other.type) && other.frame != 253) {
               entity.alive = false;
               markDead(other);
            }

            switch (other.type) {
               case 10:
                  entity.alive = false;
                  break;
               case 11:
                  if (other.frame != 3) {
                     other.queuedFrame = 3;
                     entity.alive = false;
                  }
                  break;
               default:
                  break;
            }
            return;
         case 111:
            // The shadow records up to 8 enemies; in player frame 19 it also opens type-10
            // entities still in frame 0.
            if (nearbyEnemyCount < 8 && isEnemyType(other.type) && other.frame != 253) {
               nearbyEnemies[nearbyEnemyCount] = other;
               ++nearbyEnemyCount;
            }

            if (player.frame == 19 && other.type == 10 && other.frame == 0) {
               Entity.setAnimation(other, 2);
               other.flags |= 8;
               other.queuedFrame = 2;
               Options.setSolid(other, false);
               dropLoot(other);
               return;
            }
            break;
         case 123:
            // Type 123 deals 25 to type 0 only, starts a type 11 breaking with a 3-tick timer,
            // kills enemies, and opens types 10 and 46.
            if (other.type == 0) {
               damagePlayer(25);
               return;
            }

            if (other.type == 11) {
               if (other.frame != 3) {
                  other.queuedFrame = 3;
                  other.auxA = 3;
                  return;
               }
               break;
            }

            if (other.type != 10 && other.type != 46) {
               if (isEnemyType(other.type) && other.frame != 253) {
                  markDead(other);
                  return;
               }
               break;
            }

            if (other.frame != 2) {
               Entity.setAnimation(other, 2);
               other.flags |= 8;
               other.frame = 2;
               other.queuedFrame = 2;
               Options.setSolid(other, false);
               dropLoot(other);
               return;
            }
            break;
         case 125:
            // The shield records up to 8 enemies in nearbyItems.
            if (nearbyItemCount < 8 && isEnemyType(other.type) && other.frame != 253) {
               nearbyItems[nearbyItemCount] = other;
               ++nearbyItemCount;
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Resolves a player attack on target by the player's frame; some reactions return early without
    * damage. Otherwise the target dies through markDead at health 0 or below, or queues frame 254,
    * and mana is clamped to 0..256. Player frames other than 8, 9, 17 and 19 leave health as it
    * is, so the target only enters frame 254.
    */
   public static final void applyHit(Entity target) {
      if (target != null && target.frame != 253) {
         switch (player.frame) {
            case 8:
               // Clearing jumpLatched lets the bounce into frame 6 give the full -3072 lift.
               jumpLatched = false;
               switch (target.type) {
                  case 2:
                     if (target.frame != 6) {
                        player.queuedFrame = 6;
                        target.queuedFrame = 8;
                        return;
                     }
                     break;
                  case 44:
                     player.queuedFrame = 6;
                     target.queuedFrame = 2;
                     return;
                  case 45:
                     player.queuedFrame = 6;
                     target.queuedFrame = 4;
                     return;
                  default:
                     player.queuedFrame = 6;
                     target.auxB = 0;
                     HudPanel.manaTarget += 8;
                     break;
               }
               break;
            case 9:
               switch (target.type) {
                  case 2:
                     if (target.frame != 6 && target.frame != 7) {
                        player.queuedFrame = 12;
                        target.queuedFrame = 8;
                        return;
                     }
                     break;
                  case 23:
                     if (target.frame == 2 && player.flip != target.flip) {
                        return;
                     }
                     break;
                  case 44:
                     if (target.frame == 1) {
                        damagePlayerFrom(10, target);
                        return;
                     }
                     break;
                  default:
                     break;
               }

               // When player and target face the same way the hit kills; otherwise it takes 5,
               // which with the spawn health of 5 also kills.
               target.auxB = player.flip == target.flip ? 0 : target.auxB - 5;
               HudPanel.manaTarget += 16;
               break;
            case 17:
               switch (target.type) {
                  case 44:
                     if (target.frame != 2) {
                        target.queuedFrame = 2;
                        return;
                     }
                     break;
                  default:
                     break;
               }

               // Counted as a stomp, kills outright and adds 32 mana.
               ++stompCount;
               target.auxB = 0;
               HudPanel.manaTarget += 32;
               break;
            case 19:
               // Frame 19 removes 5 per contact tick.
               target.auxB -= 5;
               GameUtil.randomRange(160, 200);
               break;
            default:
               break;
         }

         if (target.auxB <= 0) {
            markDead(target);
         } else {
            target.queuedFrame = 254;
         }

         HudPanel.manaTarget = GameUtil.clamp(HudPanel.manaTarget, 0, 256);
      }
   }

   /**
    * Stage 5 sets Y two tiles above the map's bottom: mapHeight 20 gives 18 * 16 * 256 = 73728.
    * Other stages set X to the player's X plus spawnOffsetX and leave Y.
    */
   public static final void setStartPosition(Entity entity) {
      if (stage == 5) {
         entity.posY = ScrollMap.mapHeight - 2 << 4 << 8;
         return;
      }

      entity.posX = player.posX + GameConfig.spawnOffsetX;
   }

   /**
    * Spawns an entity of type extra whenever extra is neither 0 nor 5, then coins: types 10 and 46
    * drop coins only when extra is 5, state-69 entities drop none, and the count is the type's
    * dropChances entry.
    */
   public static final void dropLoot(Entity source) {
      if ((source.type == 10 && source.extra != 5 || source.type == 46 && source.extra != 5 || source.type != 10) && source.extra != 0 && source.extra != 5) {
         spawnEntity(source.extra, 0, source.posX, source.posY);
      }

      if (source.type == 10 && source.extra != 5) {
         return;
      }

      if (source.type == 46 && source.extra != 5) {
         return;
      }

      if (source.state == 69) {
         return;
      }

      // Coins start at the source's horizontal centre with random sideways and upward speed; from
      // type 6 they are state 1, timed out by updateEntities, with reduced speed and a timer from
      // randomRange(8, 16).
      for (int count = GameUtil.getNibble(dropChances, source.type); count > 0; --count) {
         Entity coin = spawnEntity(5, 0, source.posX + (source.getWidth() >> 1 << 8), source.posY);
         coin.velX = GameUtil.randomInt(1024) - 512;
         coin.velY = -1024 + GameUtil.randomInt(1024) * -1;
         if (source.type == 6) {
            coin.state = 1;
            coin.velY = GameUtil.multiplyFixed(coin.velY, 384);
            coin.auxA = GameUtil.randomRange(8, 16);
         }
      }
   }

   /**
    * Eleven types count as enemies for the helper lists, wave counts, contact damage and fall
    * handling. It takes a byte, so callers pass type or state fields directly.
    */
   public static final boolean isEnemyType(byte type) {
      switch (type) {
         case 1:
         case 2:
         case 7:
         case 12:
         case 16:
         case 22:
         case 23:
         case 35:
         case 43:
         case 44:
         case 45:
            return true;
         default:
            return false;
      }
   }

   /**
    * Finishes target only once, since frame 253 marks it and a second call does nothing. In stage
    * 6 it advances waveDone, lowers waveTotal and raises spawnedItems; then it counts a death and
    * drops loot. Enemy types mark themselves dead in updateEntities when their frame-253 timer
    * ends.
    */
   public static final void markDead(Entity target) {
      if (target.frame != 253) {
         if (stage == 6) {
            ++waveDone;
            --waveTotal;
            ++spawnedItems;
         }

         target.frame = 253;
         target.queuedFrame = 253;
         ++deaths;
         dropLoot(target);
      }
   }

   /**
    * Gives up the calling thread's time slice through Thread.yield.
    */
   public static final void yieldCpu() {
      Thread.yield();
   }
}
