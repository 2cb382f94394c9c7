import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the full-screen canvas and starts the flow thread once. It also holds the
 * text helpers the loaders and screens share, and the music player.
 */
public final class GMIDlet extends MIDlet {
    public static GMIDlet midlet = null;

    // ==== Build constants ====
    public static final boolean fullGame = false;
    public static final boolean usePaletteArchive = false;
    public static final boolean debugOverlay = false;
    public static final int showFps = 0;

    public static boolean started = false;
    public static boolean resumable = false;
    public static String statusText = "";

    private static Player player = null;

    public GMIDlet() {
        midlet = this;
    }

    protected void startApp() {
        // startApp runs again after every pause. The canvas and flow thread already exist, so a
        // later call only marks the game resumable.
        if (started) {
            resumable = true;
            return;
        }
        GameConfig canvas = new GameConfig();
        Display.getDisplay(this).setCurrent(canvas);
        MenuNavigator.layoutScreen();
        started = true;
        GameFlow.startThread();
    }

    protected void pauseApp() {
        stopSound();
    }

    protected void destroyApp(boolean unconditional) {
        stopSound();
    }

    // ==== Text ====

    /**
     * Reads the text header at the start of /lang and the text tables: lines of UTF-8 text, each
     * ended by '\n', up to an empty line. The stream is left just after the empty line.
     */
    public static final String[] parseLines(DataInputStream in) throws IOException {
        Vector lines = new Vector();
        // Each line must fit in 256 bytes. A longer one overruns the buffer and throws
        // ArrayIndexOutOfBoundsException.
        byte[] line = new byte[256];
        int length = 0;
        for (int b = in.read(); b != -1; b = in.read()) {
            if (b != '\n') {
                line[length++] = (byte) b;
                continue;
            }
            // An empty line ends the table. End of stream also ends it, and a last line with no
            // '\n' is then not added.
            if (length == 0) break;
            // Bytes are decoded a whole line at a time, so a multi-byte UTF-8 character is never
            // split between strings.
            lines.addElement(new String(line, 0, length, "UTF-8"));
            length = 0;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Breaks a text into lines no wider than width pixels in the given text style. '*' forces a
     * line break, as it does for the bitmap font.
     */
    public static final String[] wrapText(String text, int width, int style) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            // The test is <= so a text ending in '*' still gives a final empty line: "a*b" gives
            // "a", "b" and "a*" gives "a", "".
            while (start <= text.length()) {
                int end = text.indexOf('*', start);
                if (end < 0) end = text.length();
                wrapParagraph(text.substring(start, end), width, style, lines);
                start = end + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static final void wrapParagraph(String text, int width, int style, Vector lines) {
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) end = text.length();
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A word always goes on an empty line, so one word wider than width stays whole and
            // overhangs.
            if (line.length() > 0 && TextRenderer.stringWidth(style, joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            // Two spaces in a row give an empty word, which adds an extra space to the line.
            start = end + 1;
        }
        lines.addElement(line);
    }

    /** Reads the check data in /m; a stream that is missing or cut short throws. */
    public static final void verifyStream(DataInputStream in) throws IOException {
        // The data is a signed short byte count followed by that many bytes, which are read and
        // dropped.
        in.readFully(new byte[in.readShort()]);
    }

    // ==== Music ====

    /** Plays the tune of a mode, looping, while sound is on (GameUtil.soundOn). */
    public static final void setMode(int mode) {
        if (!GameUtil.soundOn) return;
        // The previous player is closed first, so only one tune plays at a time.
        stopSound();
        try {
            InputStream tune = midlet.getClass().getResourceAsStream("/s" + mode + ".mid");
            player = Manager.createPlayer(tune, "audio/midi");
            player.realize();
            // A loop count of -1 repeats the tune until the player is closed.
            player.setLoopCount(-1);
            player.start();
            // This is set only once start has succeeded. stopSound puts back 255 for no tune.
            GameUtil.playingTune = mode;
        } catch (Throwable e) {
            // No tune or no audio device: the game goes on silent.
            player = null;
        }
    }

    public static final void stopSound() {
        if (player != null) {
            try { player.close(); } catch (Throwable e) {}
            player = null;
        }
        GameUtil.playingTune = 255;
    }

    public static final void resetMode() {
        stopSound();
    }

    public static final void reset() {
        stopSound();
    }
}
