import javax.microedition.lcdui.Graphics;

final class MiniGame {
    // keys, as GameScreen sets them: 1 left soft, 2 right soft, 4 fire, 8 up, 16 down, 32 left, 64 right
    public int keyInput;
    public boolean active;
    public int width;
    public int height;
    // 0 the entries, 1 the help page, 2 the about page
    public int stage;
    public int timer;
    public boolean hasPanel;
    public int[] images;
    // texts: 0 about page, 1 and 2 soft-key labels, 3 the link panel, 4 help page, 5..8 entries, 9 title, 10 help panel
    public String[] sprites;
    public int[] spriteIds;
    public int bandHeight;
    public String pointerSprite;
    public int pointerY;
    public String markerFrames;
    public int[] markerOffsets;
    public int textY;
    public int[] legFrames;
    public int markerY;
    public boolean leftPanelVisible;
    public int leftPanelX;
    public boolean rightPanelVisible;
    public int rightPanelX;
    public String rightPanelSprite;
    public int panelY;
    public int panelSide;
    public int[] cardXs;
    public int[] cardYs;
    public int cardHeight;
    public boolean hasLabels;
    public String leftLabel;
    public String rightLabel;
    public int frameIndex;

    public void allocate() {
        images = new int[] { 0, 1, 2, 3, 4 };
        spriteIds = new int[] { 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110 };
        sprites = new String[11];
        legFrames = new int[] { 5, 6, 7, 8 };
        width = 176;
        Renderer.selectImage(3);
        height = 218 - Renderer.textHeight();
        bandHeight = 20;
        pointerY = bandHeight + 8;
        markerY = pointerY + 8;
        textY = pointerY + 22;
        panelY = height - 34;
        leftPanelX = 8;
        rightPanelX = 92;
        hasPanel = true;
    }

    public void setPhase(int i) {
        frameIndex = i;
        String entry = sprites[legFrames[i]];
        int bar = entry.indexOf('|');
        pointerSprite = entry.substring(0, bar);
        markerFrames = entry.substring(bar + 1);
        Renderer.selectImage(images[0]);
        markerOffsets = Renderer.buildRowOffsets(markerFrames, width - 30);
        leftPanelVisible = true;
        rightPanelVisible = true;
        rightPanelSprite = sprites[3];
        hasLabels = true;
        leftLabel = sprites[1];
        rightLabel = sprites[2];
    }

    public void drawPanel(Graphics g, int x, int y, String text, boolean selected) {
        g.setColor(selected ? 0x4D8F : 0xC8C8C8);
        g.fillRect(x, y, 76, 24);
        Renderer.selectImage(images[selected ? 4 : 0]);
        Renderer.drawAt(text, x + 38, y + 4, 17);
    }

    public void drawPanelFrame() {
        int keys = keyInput;
        keyInput = 0;
        if (stage != 0) {
            if ((keys & 7) != 0) {
                stage = 0;
            }
            return;
        }
        int n = legFrames.length;
        if ((keys & 32) != 0) {
            setPhase((frameIndex + n - 1) % n);
        } else if ((keys & 64) != 0) {
            setPhase((frameIndex + 1) % n);
        } else if ((keys & 24) != 0) {
            panelSide ^= 1;
        } else if ((keys & 4) != 0 && panelSide == 0 || (keys & 1) != 0) {
            // the help page from its panel, the about page from the left soft key
            stage = (keys & 4) != 0 ? 1 : 2;
            Renderer.selectImage(images[0]);
            cardHeight = (stage == 1 ? cardXs[0] : cardYs[0]) * Renderer.textHeight();
        } else if ((keys & 4) != 0) {
            GameScreen.platformUrl = GameScreen.midlet.getAppProperty("Link-URL");
        } else if ((keys & 2) != 0) {
            active = false;
        }
    }
}
