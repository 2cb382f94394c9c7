/*
 * Draws up to twelve heads-up display slots whose on-screen positions ease toward target positions
 * each frame. setupLayout picks targets and visibility through setSlot according to
 * GameFlow.currentState. drawAll then steps every slot's position with smoothQuarter and passes
 * only active slots to drawSlot. drawSlot switches on the slot number: slot 0 draws health and
 * mana bars, slot 3 a counter that steps toward maxValue, slot 6 stage 6 counters, and slots 8 and
 * 11 a pair of sliding side labels. The public fields are inputs read on each frame.
 */
import javax.microedition.lcdui.Graphics;

public final class HudPanel {
   /**
    * Current per-slot positions; drawAll moves them toward targetX and targetY, so a new target is
    * approached in steps rather than taken at once.
    */
   private static int[] posX = new int[12];
   private static int[] posY = new int[12];
   private static int[] targetX = new int[12];
   private static int[] targetY = new int[12];
   /**
    * Only slots flagged here are drawn, but their positions keep easing while hidden.
    */
   private static boolean[] active = new boolean[12];
   public static boolean highlighted = false;
   public static int screenMode = 0;
   public static int healthTarget = 0;
   public static int manaTarget = 0;
   public static int maxValue = 100;
   public static int offset = 0;
   /**
    * Bar values as drawn, trailing healthTarget and manaTarget in the range 0..256, where 256
    * fills a bar.
    */
   private static int healthCurrent = 0;
   private static int manaCurrent = 0;
   /**
    * Counter value shown by slot 3, moved toward maxValue by a few units per frame.
    */
   private static int displayedValue = 0;

   public static final void setupLayout() {
      // Only states 2 and 11 change the layout, and other states leave every slot as it was; state
      // 11 only turns slot 8 on and keeps the other slots' earlier settings.
      switch(GameFlow.currentState) {
      case 2:
         setSlot(0, true, -4, 0);
         setSlot(1, true, 0, 21);
         setSlot(2, true, 35, 21);
         setSlot(3, true, GameConfig.screenWidth - 1, 1);
         setSlot(4, false, GameConfig.screenWidth, 0);
         setSlot(6, true, 2, GameConfig.screenHeight - 25);
         setSlot(7, false, 0, 0);
         setSlot(8, false, 0, 0);
         setSlot(9, false, 0, 0);
         setSlot(10, false, 0, 0);
         setSlot(11, true, 0, 0);
         break;
      case 11:
         setSlot(8, true, 0, 0);
      }

   }

   public static final void drawAll(Graphics graphics) {
      for(int slot = 0; slot < 12; ++slot) {
         posX[slot] = GameUtil.smoothQuarter(posX[slot], targetX[slot]);
         posY[slot] = GameUtil.smoothQuarter(posY[slot], targetY[slot]);
         if(active[slot]) {
            drawSlot(slot, graphics);
         }
      }

   }

   private static final void setSlot(int slot, boolean visible, int x, int y) {
      targetX[slot] = x;
      targetY[slot] = y;
      active[slot] = visible;
   }

   private static final void drawSlot(int slot, Graphics graphics) {
      int x = posX[slot];
      int y = posY[slot];
      switch(slot) {
      case 0:
         // Clamping keeps the widths inside the outlines; since * binds tighter than >>,
         // healthCurrent 128 gives 32*128>>8 = 16 of 32 pixels.
         healthTarget = GameUtil.clamp(healthTarget, 0, 256);
         manaTarget = GameUtil.clamp(manaTarget, 0, 256);
         healthCurrent = GameUtil.smoothQuarter(healthCurrent, healthTarget);
         manaCurrent = GameUtil.smoothQuarter(manaCurrent, manaTarget);
         x += 5;
         ++y;
         int healthWidth = 32 * healthCurrent >> 8;
         graphics.setColor(0);
         graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         graphics.fillRect(x, y, 6, 6);
         // Only a 5x5 window of Assets.images[13], from sheet offset 22,23, shows inside the black
         // square; the full-screen clip is then restored so the bar fills are not cut.
         graphics.setClip(x + 1, y + 1, 5, 5);
         graphics.drawImage(Assets.images[13], x + 1 - 22, y + 1 - 23, 0);
         graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         graphics.setColor(16711680);
         graphics.fillRect(x + 5 + 1, y, healthWidth, 6);
         graphics.setColor(0);
         graphics.drawRect(x + 5 + 1, y, 32, 6);
         // A full mana bar alternates white on even ticks and yellow on odd ones.
         if(manaCurrent >= 256 && GameFlow.tickCount % 2 == 0) {
            graphics.setColor(16777215);
         } else {
            graphics.setColor(16776960);
         }

         y += 6;
         graphics.fillRect(x, y, 38 * manaCurrent >> 8, 3);
         graphics.setColor(0);
         graphics.drawRect(x, y, 38, 3);
         break;
      case 1:
      case 2:
      case 5:
      case 7:
      case 9:
      case 10:
      default:
         break;
      case 3:
         // Larger gaps take larger steps: a gap of 300 steps by 20, 120 by 15, 60 by 10 and under
         // 50 by 5; when displayedValue is above maxValue the gap is negative, so the step is 5.
         int diff = maxValue - displayedValue;
         int step;
         if(diff < 250) {
            if(diff < 100) {
               if(diff < 50) {
                  step = 5;
               } else {
                  step = 10;
               }
            } else {
               step = 15;
            }
         } else {
            step = 20;
         }

         if(maxValue > displayedValue) {
            displayedValue += step;
         }

         if(maxValue < displayedValue) {
            displayedValue -= step;
         }

         // From 100 toward 103 a step of 5 reaches 105, and the clamp holds it at 103; it also
         // keeps the value from going below 0.
         displayedValue = GameUtil.clamp(displayedValue, 0, maxValue);
         GameUtil.drawIntText(displayedValue, x, y, 2, 4, 2, graphics);
         break;
      case 4:
         break;
      case 6:
         // Slot 6 draws only in state 2 on stage 6, and only for menu modes 0 and 4.
         if(GameFlow.currentState == 2 && LevelController.stage == 6) {
            switch(GameFlow.menuMode) {
            case 0:
               graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
               graphics.setColor(0);
               graphics.fillRect(1, GameConfig.screenHeight - 16, 32, 11);
               GameUtil.resetCharBuffer();
               // Shows waveTotal and waveEnemyCount as "a/b" over a black box 32 pixels wide.
               GameUtil.appendString(LevelController.waveTotal + "/" + LevelController.waveEnemyCount);
               GameUtil.drawBufferedText(2, GameConfig.screenHeight - 15, 4, 4, 0, graphics);
               break;
            case 4:
               graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
               graphics.setColor(0);
               int digits = 1;

               // Counts decimal digits so the box fits the number: 123 gives 3 digits and a width
               // of 1+8*3 = 25.
               for(int rest = LevelController.spawnedItems; rest > 9; rest /= 10) {
                  ++digits;
               }

               graphics.fillRect(1, GameConfig.screenHeight - 16, 1 + 8 * digits, 11);
               GameUtil.drawIntText(LevelController.spawnedItems, 2, GameConfig.screenHeight - 15, 3, 4, 0, graphics);
               break;
            default:
               return;
            }
         }
         break;
      case 11: {
         // Slot 11 needs state 2 with a nonzero stage, and highlighted set, before it falls
         // through; otherwise it draws nothing.
         int barSprite = -1;
         if(GameFlow.currentState == 2) {
            if(LevelController.stage == 6) {
               barSprite = 180;
            } else if(LevelController.stage != 0) {
               barSprite = 179;
            }
         }

         if(barSprite == -1) {
            return;
         }

         if(!highlighted) {
            return;
         }
      }
      // when highlighted, slot 11 goes on to draw the same side bars as slot 8
      case 8:
         int elapsed;
         // Ticks 9 to 15 after stateStartTick hold at 8, the fully slid-in position; from 16 on the
         // value is reduced by 8.
         if((elapsed = GameFlow.tickCount - GameFlow.stateStartTick) > 8 && elapsed < 16) {
            elapsed = 8;
         }

         if(elapsed >= 16) {
            elapsed -= 8;
         }

         // The labels move in from both edges: with elapsed 4, slideX is half of centerX, and the
         // right label mirrors it at screenWidth - slideX.
         int slideX = GameConfig.centerX * elapsed / 8;
         // Sprite 151 is used outside state 2 or on stage 0; stage 6 uses 180 and other stages
         // 179, the same choice slot 11 makes.
         int spriteId = 151;
         if(GameFlow.currentState == 2) {
            if(LevelController.stage == 6) {
               spriteId = 180;
            } else if(LevelController.stage != 0) {
               spriteId = 179;
            }
         }

         GameUtil.drawLevelLabel(spriteId, slideX, GameConfig.barHeight, 1, 5, 1, graphics);
         GameUtil.drawLevelLabel(spriteId, GameConfig.screenWidth - slideX, GameConfig.barHeight, 1, 5, 1, graphics);
      }

   }

   public static final void yieldThread() {
      Thread.yield();
   }
}
