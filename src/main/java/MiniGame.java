/*
 * Runs a small screen of four entries, each a name and a body split at '|', with two selectable
 * panels and pages for help and about. allocate must run first to fix the layout and index tables,
 * and texts[5..8] must hold the entries before showEntry splits one and wraps its body. update
 * runs once per tick and consumes keyInput. It turns the keys into moving between entries,
 * toggling panels, opening a page, fetching the link property, or closing the screen by clearing
 * active.
 */
import javax.microedition.lcdui.Graphics;

final class MiniGame {
    // keys, as GameScreen sets them: 1 left soft, 2 right soft, 4 fire, 8 up, 16 down, 32 left, 64 right
    public int keyInput;
    public boolean active;
    public int width;
    public int height;
    // 0 the entries, 1 the help page, 2 the about page
    public int page;
    public int timer;
    public boolean hasTitleBand;
    /**
     * Maps the screen's style slots to Renderer styles: slot 0 is the body and slot 4 is the
     * selected panel.
     */
    public int[] styles;
    // texts: 0 about page, 1 and 2 soft-key labels, 3 the link panel, 4 help page, 5..8 entries, 9 title, 10 help panel
    public String[] texts;
    public int[] textIds;
    public int bandHeight;
    public String entryName;
    public int entryNameY;
    public String entryText;
    public int[] entryRows;
    public int entryTextY;
    /**
     * Holds the indices into texts of the four entries.
     */
    public int[] entries;
    public int arrowY;
    public boolean leftPanelVisible;
    public int leftPanelX;
    public boolean rightPanelVisible;
    public int rightPanelX;
    public String rightPanelText;
    public int panelY;
    /**
     * 0 selects the help panel and 1 the link panel; up or down toggles it.
     */
    public int panelSide;
    /**
     * Holds offsets as built by Renderer.buildRowOffsets, whose element 0 is the line count.
     */
    public int[] helpRows;
    public int[] aboutRows;
    public int pageHeight;
    public boolean hasLabels;
    public String leftLabel;
    public String rightLabel;
    public int entryIndex;

    public void allocate() {
        styles = new int[] { 0, 1, 2, 3, 4 };
        textIds = new int[] { 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110 };
        texts = new String[11];
        entries = new int[] { 5, 6, 7, 8 };
        width = 176;
        Renderer.selectStyle(3);
        // The style-3 line height is subtracted from 218 to give the height.
        height = 218 - Renderer.textHeight();
        bandHeight = 20;
        entryNameY = bandHeight + 8;
        arrowY = entryNameY + 8;
        entryTextY = entryNameY + 22;
        // The panels are 24 high and sit 34 above that height.
        panelY = height - 34;
        leftPanelX = 8;
        rightPanelX = 92;
        hasTitleBand = true;
    }

    public void showEntry(int i) {
        entryIndex = i;
        String entry = texts[entries[i]];
        // The entry must contain '|': the name is the text before the first one and the body is
        // the rest.
        int bar = entry.indexOf('|');
        entryName = entry.substring(0, bar);
        entryText = entry.substring(bar + 1);
        Renderer.selectStyle(styles[0]);
        // The body wraps 30 pixels inside the width, so 146 at a width of 176.
        entryRows = Renderer.buildRowOffsets(entryText, width - 30);
        leftPanelVisible = true;
        rightPanelVisible = true;
        rightPanelText = texts[3];
        hasLabels = true;
        leftLabel = texts[1];
        rightLabel = texts[2];
    }

    public void drawPanel(Graphics g, int x, int y, String text, boolean selected) {
        g.setColor(selected ? 0x4D8F : 0xC8C8C8);
        g.fillRect(x, y, 76, 24);
        Renderer.selectStyle(styles[selected ? 4 : 0]);
        // The text is centred in the 76-wide box, 4 pixels below its top.
        Renderer.drawAt(text, x + 38, y + 4, Graphics.HCENTER | Graphics.TOP);
    }

    public void update() {
        int keys = keyInput;
        // Clearing keyInput at once makes each press act on one tick only.
        keyInput = 0;
        if (page != 0) {
            // On a page, fire or either soft key (bits 1, 2 and 4) returns to the entries, and
            // other keys do nothing.
            if ((keys & 7) != 0) {
                page = 0;
            }
            return;
        }
        int n = entries.length;
        if ((keys & 32) != 0) {
            // Adding n - 1 wraps left from entry 0 to entry 3.
            showEntry((entryIndex + n - 1) % n);
        } else if ((keys & 64) != 0) {
            showEntry((entryIndex + 1) % n);
        } else if ((keys & 24) != 0) {
            panelSide ^= 1;
        } else if ((keys & 4) != 0 && panelSide == 0 || (keys & 1) != 0) {
            // the help page from its panel, the about page from the left soft key
            page = (keys & 4) != 0 ? 1 : 2;
            Renderer.selectStyle(styles[0]);
            // Page height is the stored line count times the body font's line height.
            pageHeight = (page == 1 ? helpRows[0] : aboutRows[0]) * Renderer.textHeight();
        } else if ((keys & 4) != 0) {
            // Fire on the link panel stores the Link-URL application property for GameScreen.
            GameScreen.platformUrl = GameScreen.midlet.getAppProperty("Link-URL");
        } else if ((keys & 2) != 0) {
            active = false;
        }
    }
}
