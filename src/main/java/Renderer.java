/*
 * Draws text with a current font and colour taken from a five-entry style table, on the Graphics
 * given to setGraphics. setStyles builds the table with one of two colour sets and selects style
 * 0. Callers must select a style before measuring, because textHeight, buildRowOffsets and
 * drawLines all use the current font. wrap returns each line's start offset, and drawLines walks
 * those offsets to draw the lines trimmed.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Renderer {
    private static Graphics g;
    private static Font[] styleFonts;
    private static int[] styleColours;
    private static Font font;
    private static int colour;

    public static void init(MIDlet midlet) {
        setStyles(3);
    }

    // 1: the mode-8 screen's styles (0 body, 1 entry name, 3 soft-key labels, 4 the title band); 3: the game's
    public static void setStyles(int n) {
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        styleFonts = new Font[] { small, bold, small, bold, bold };
        // Any n other than 1 gets the game's white and yellow set.
        styleColours = n == 1 ? new int[] { 0x000000, 0x4D8F, 0x000000, 0xFFFFFF, 0xFFFFFF }
                : new int[] { 0xFFFFFF, 0xFFFF00, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };
        selectStyle(0);
    }

    public static void setGraphics(Graphics graphics) {
        g = graphics;
    }

    public static void selectStyle(int style) {
        font = styleFonts[style];
        colour = styleColours[style];
    }

    public static String loadText(int textId, Object unused) {
        return GameEngine.expand(GameEngine.strings[textId]);
    }

    public static void drawAt(String text, int x, int y, int anchor) {
        // Resetting the clip to the full 176 by 220 screen keeps an earlier clip from cutting the
        // text.
        g.setClip(0, 0, 176, 220);
        g.setFont(font);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    public static int textHeight() {
        return font.getHeight();
    }

    // word-wrap: [0] the line count, then where each line starts
    public static int[] buildRowOffsets(String text, int width) {
        return wrap(font, text, width);
    }

    static int[] wrap(Font f, String text, int width) {
        // There is room for the count plus one start per character, and each line advances at
        // least one character.
        int[] rows = new int[text.length() + 2];
        int count = 0;
        int start = 0;
        while (start < text.length()) {
            rows[++count] = start;
            int end = start;
            int lastSpace = -1;
            // The line grows while the text up to end still fits the width and no '|' forces a
            // break.
            while (end < text.length() && text.charAt(end) != '|'
                    && f.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // A line cut by width falls back to its last space after its first character; a word
            // with no such space is cut where it stops fitting.
            if (end < text.length() && text.charAt(end) != '|' && lastSpace > start) {
                end = lastSpace;
            }
            // The next line starts after a space or '|' at the break, otherwise at least one
            // character on. For example, "ab cd" in a width of four characters gives rows starting
            // 2, 0, 3.
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '|') ? end + 1 : MathUtil.max(end, start + 1);
        }
        rows[0] = count;
        return rows;
    }

    public static void drawLines(String text, int[] offsets, int firstLine, int lineCount, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(colour);
        int h = font.getHeight();
        for (int i = firstLine; i < firstLine + lineCount && i <= offsets[0]; i++) {
            // A line ends where the next one starts, and the last ends at the text's end; trailing
            // spaces and '|' are trimmed.
            int end = i < offsets[0] ? offsets[i + 1] : text.length();
            while (end > offsets[i] && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '|')) {
                end--;
            }
            // Masking with 13 keeps only the HCENTER, LEFT and RIGHT bits, and each line is placed
            // by its top, one font height below the previous line.
            g.drawSubstring(text, offsets[i], end - offsets[i], x, y + (i - firstLine) * h, (anchor & 13) | Graphics.TOP);
        }
    }
}
