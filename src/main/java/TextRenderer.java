import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the MIDP system font, drawn white on the Graphics of the paint in progress. The font
 * argument is the text style; the game only uses style 0.
 */
public final class TextRenderer {
    /** Set by GameConfig.paint before each frame is painted. */
    public static Graphics graphics = null;
    private static Font font = null;

    public static final void initRenderer() {
        // One font serves every style. The style argument is not used.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /** Called after a language change; the texts may need another font. */
    public static final void reload() {
        initRenderer();
    }

    private static final Font font(int style) {
        // The font is made on first use, so widths can be measured before initRenderer has run.
        if (font == null) initRenderer();
        return font;
    }

    public static final void drawString(int style, String s, int x, int y, int anchor) {
        // Nothing is drawn until the first paint has set graphics. A null string is skipped.
        if (graphics == null || s == null) return;
        graphics.setFont(font(style));
        // The colour is set on every call, because other drawing on the same Graphics may have
        // changed it.
        graphics.setColor(0xffffff);
        graphics.drawString(s, x, y, anchor);
    }

    public static final void drawChars(int style, char[] chars, int offset, int length, int x, int y, int anchor) {
        if (graphics == null) return;
        graphics.setFont(font(style));
        graphics.setColor(0xffffff);
        graphics.drawChars(chars, offset, length, x, y, anchor);
    }

    public static final int charWidth(int style, char ch) {
        return font(style).charWidth(ch);
    }

    public static final int stringWidth(int style, String s) {
        return font(style).stringWidth(s);
    }

    public static final int lineHeight(int style) {
        return font(style).getHeight();
    }
}
