/*
 * Holds a wrapped block of text and draws it in rows and pages, together with black bars that
 * slide in at the top and bottom of the screen. loadText wraps a text into lines and works out
 * pageCount. drawText draws the rows selected by pageIndex and scrollOffset, plus page arrows or a
 * corner hint. scrollUp and scrollDown change those two indexes, and reset returns to the first
 * page and drops the text. drawBars eases the bar edges toward topTarget and bottomTarget on each
 * call.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollList {
   public static final int halfScreenPad = GameConfig.screenHeight / 4 + 2;
   public static int topBarHeight = 0;
   public static int bottomBarY = GameConfig.screenHeight;
   public static int topTarget = 0;
   public static int bottomTarget = GameConfig.screenHeight;
   /**
    * Per-item values; reset zeroes all 64 entries of both arrays together.
    */
   private static short[] flags = new short[64];
   private static byte[] states = new byte[64];
   /**
    * Number of lines that can scroll row by row; loadText sets it only for texts longer than
    * visibleThreshold and shorter than rowCount, otherwise it keeps its old value until reset sets
    * 0.
    */
   private static int itemCount = 0;
   public static int scrollOffset = 0;
   private static int scrollPixels = 0;
   /**
    * Row count from the last drawText call; scrollDown uses it to stop once the last line is in
    * view.
    */
   private static int pageSize = 4;
   /**
    * Page numbers start at 1.
    */
   private static int pageIndex = 1;
   private static int pageCount = 0;
   private static int visibleThreshold = 3;
   public static int textWidth = GameConfig.screenWidth - 18;
   public static String[] lines;

   public static final void drawBars(Graphics graphics) {
      // A top height of 0 and a bottom edge at screenHeight mean no bar is filled.
      topBarHeight = GameUtil.smoothEighth(topBarHeight, topTarget);
      bottomBarY = GameUtil.smoothEighth(bottomBarY, bottomTarget);
      graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
      graphics.setColor(0);
      if(topBarHeight != 0) {
         graphics.fillRect(0, 0, GameConfig.screenWidth, topBarHeight);
      }

      if(bottomBarY != GameConfig.screenHeight) {
         graphics.fillRect(0, bottomBarY, GameConfig.screenWidth, GameConfig.screenHeight - bottomBarY);
      }

      // While the top bar is partly open, both bar edges get a white 1-pixel line; the lines stop
      // once the top bar reaches barHeight.
      if(topBarHeight < GameConfig.barHeight && topBarHeight != 0 && bottomBarY != GameConfig.screenHeight) {
         graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         graphics.setColor(16777215);
         graphics.fillRect(0, topBarHeight, GameConfig.screenWidth, 1);
         graphics.fillRect(0, bottomBarY, GameConfig.screenWidth, 1);
      }

   }

   public static final void drawText(Graphics graphics, int x, int y, int width, int rows, int height, int align) {
      if(lines != null) {
         int anchor = 0;
         pageSize = rows;
         scrollPixels = GameUtil.smoothQuarter(scrollPixels, scrollOffset * 8);
         int lineY = y;
         graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
         int first;
         // Anchors are sums of Graphics constants: 20 is TOP|LEFT, 17 TOP|HCENTER and 24
         // TOP|RIGHT; any other align keeps 0.
         switch(align) {
         case 0:
            anchor = 20;
            break;
         case 1:
            anchor = 17;
            break;
         case 2:
            anchor = 24;
         }

         first = MenuNavigator.rowCount * (pageIndex - 1) + scrollOffset;

         // Rows past the end of lines are skipped without advancing lineY; each row takes 10
         // pixels, with the text placed 10 above lineY.
         for(int index = first; index < first + rows; ++index) {
            if(index < lines.length) {
               TextRenderer.drawString(0, lines[index], x, lineY - 10, anchor);
               lineY += 10;
            }
         }

         // Short single-page text gets the corner hint while more lines remain below; otherwise up
         // and down arrows show whether earlier or later pages exist.
         if(pageCount <= 1 && rows <= visibleThreshold) {
            if(scrollOffset + visibleThreshold < itemCount) {
               GameFlow.paintCorners(graphics, 1);
            }
         } else {
            // page arrows are cut from the same sheet image
            if(pageIndex > 1) {
               graphics.setClip(GameConfig.centerX - 3, -2 + y - 16, 7, 4);
               // The up arrow is the 7x4 cell at offset 0,54 of Assets.images[3], just above the
               // text; the down arrow uses the cell at 7,54 just below the last row.
               graphics.drawImage(Assets.images[3], GameConfig.centerX - 3 - 0, -2 + y - 16 - 54, 0);
            }

            if(pageIndex < pageCount) {
               int arrowY = y + rows * 10;
               graphics.setClip(GameConfig.centerX - 3, arrowY + 2, 7, 4);
               graphics.drawImage(Assets.images[3], GameConfig.centerX - 3 - 7, arrowY - 54 + 2, 0);
            }
         }
      }

   }

   public static final void loadText(int textId, int lineWidth) {
      String[] wrapped;
      // Id -16 wraps the player name, and 65 joins text 64 with GMIDlet.statusText; any other id
      // indexes Assets.texts directly, and wrapping is given lineWidth plus 12.
      if(textId == -16) {
         wrapped = GMIDlet.wrapText(GameFlow.playerName, lineWidth + 12, 0);
      } else if(textId != 65) {
         wrapped = GMIDlet.wrapText(Assets.texts[textId], lineWidth + 12, 0);
      } else {
         wrapped = GMIDlet.wrapText(Assets.texts[64] + " " + GMIDlet.statusText, lineWidth + 12, 0);
      }

      lines = wrapped;
      // Rounds up: with rowCount 4, 9 lines give 8/4+1 = 3 pages.
      pageCount = (wrapped.length - 1) / MenuNavigator.rowCount + 1;
      if(wrapped.length > visibleThreshold && wrapped.length < MenuNavigator.rowCount) {
         itemCount = wrapped.length;
      }

   }

   public static final void reset() {
      itemCount = 0;
      scrollOffset = 0;
      scrollPixels = 0;
      pageIndex = 1;
      lines = null;

      for(int index = 0; index < flags.length; ++index) {
         flags[index] = 0;
         states[index] = 0;
      }

   }

   public static final void scrollUp() {
      // In state 16 paging is turned off and only line scrolling applies.
      if(pageCount > 1 && pageIndex > 1 && GameFlow.currentState != 16) {
         --pageIndex;
      } else if(scrollOffset > 0) {
         --scrollOffset;
      }

      // Here the scroll accumulators are reset even when nothing moved; scrollDown resets them
      // only after a page or line change.
      GameConfig.prevScroll = GameConfig.scrollAccum;
      GameConfig.scrollAccum = 0;
      GameConfig.scrollCount = 0;
   }

   public static final void scrollDown() {
      if(pageCount > 1 && pageIndex < pageCount && GameFlow.currentState != 16) {
         ++pageIndex;
         GameConfig.prevScroll = GameConfig.scrollAccum;
         GameConfig.scrollAccum = 0;
         GameConfig.scrollCount = 0;
      } else if(scrollOffset + pageSize < itemCount) {
         ++scrollOffset;
         GameConfig.prevScroll = GameConfig.scrollAccum;
         GameConfig.scrollAccum = 0;
         GameConfig.scrollCount = 0;
      }

   }

   public static final void yieldThread() {
      Thread.yield();
   }
}
