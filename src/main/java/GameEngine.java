/*
 * Runs the menu scenes, the scrolling message panel and the loading of the two teams, and draws
 * their text. Loading frames come in through loadingStep, which either sets the next scene or
 * feeds loadTeams one step per frame. goToScene sets the current scene and asks for two redraws,
 * updateScene turns key bits into menu moves or actions through choose, and drawScene and
 * drawMessage paint the result. The text helpers share one scratch buffer, so the text from one
 * call is only valid until the next call.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameEngine {
    public static MiniGame miniGame;
    public static String[] strings;

    /**
     * -1 means no scene, so items() returns null and neither updateScene nor drawScene has
     * anything to show.
     */
    public static int sceneId = -1;
    // [1] the selected item, [2] text id base, [3] index
    public static int[] sceneValues = new int[4];
    /**
     * Set to 2 on every scene change and decremented once per drawScene call.
     */
    public static int sceneRedraws;
    /**
     * Stored on the first menu-loading frame; openMenu uses it once and then clears it.
     */
    private static int requestedScene = -1;
    public static int nextLevel = -1;
    public static boolean needsReset;

    /**
     * x, y, width and height of the message box, recomputed by each drawMessage call.
     */
    public static int[] messageRect = new int[4];
    /**
     * Index of the first wrapped row shown; updateScene moves it forward one page at a time.
     */
    public static int scrollPos;
    /**
     * Rows per page and the total row count, both written by drawMessage for updateScene to read.
     */
    public static int scrollStep;
    public static int scrollLimit;
    public static int[] messageArgs = new int[2];
    public static int pendingMessage = -1;
    public static int messageTicks;
    /**
     * Text id of the scene-5 message last opened; a different id resets the scroll.
     */
    private static int shownText;
    private static int frameColour = 255;
    private static int frameWidth = 2;
    private static int framePad = 5;

    private static Font[] fonts;
    /**
     * Indexed by the colour argument of drawText; index 3 is also drawn over a black copy one
     * pixel down and right.
     */
    private static final int[] colours = { 0x000000, 0xFFFFFF, 0xFFFF00, 0xFFFFFF, 0x000000, 0xFFFFFF };
    public static TextBuffer messageText;
    public static TextBuffer statusText;
    public static TextBuffer hudText;
    private static TextBuffer scratchText;
    /**
     * Slot n supplies the text for the marker %n that expand replaces.
     */
    public static String[][] markerTexts = new String[1][10];

    public static TextBuffer[] teamNames;
    public static String[] teamLabels;
    /**
     * Three entries per player: p*3 holds the name and p*3+2 holds a single char that carries the
     * parsed flags number.
     */
    public static char[][][] rosters;
    public static int awayRoster = 1;
    public static int[][] numberTextIds;
    public static int[] staminaLevels;
    public static int offsideRule;
    private static String[] teamLines;
    private static boolean vibrateOn;

    // {title, item, item, ...} as text ids
    private static final int[][] menus = new int[14][];

    static {
        // Entry 0 of each menu is the title and the rest are selectable items; menus[3] is the
        // same array object as menus[0].
        menus[0] = new int[] { 20, 21, 22, 23 };
        menus[1] = new int[] { 1, 2, 3, 4, 5, 6, 7, 8 };
        menus[3] = menus[0];
        menus[11] = new int[] { 29, 30, 31, 32 };
        menus[12] = new int[] { 10, 11, 12 };
        // Items 1 and 2 are rewritten by items() on every call, so they always show the current
        // sound and vibrate settings.
        menus[13] = new int[] { 6, 13, 14, 15 };
    }

    /**
     * Must run before any drawing, because fontHeight and drawText index into fonts: 0 is small
     * bold and 1 is medium bold.
     */
    public static void init(GameScreen gameScreen) {
        miniGame = new MiniGame();
        fonts = new Font[] { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
        messageText = new TextBuffer(32, 1);
        statusText = new TextBuffer(32, 1);
        hudText = new TextBuffer(4, 1);
        scratchText = new TextBuffer(32, 1);
    }

    public static void prepareScene() {
        sceneId = -1;
        scrollPos = 0;
        System.gc();
    }

    // 1 the menu, 2 start-up (its last step opens the sound question), 3 a match
    public static void loadingStep(int kind, int frame, int selected, int unused) {
        // The last start-up frame opens scene 12, whose two items (11 and 12) set the sound and
        // leave for mode 2.
        if (kind == 2 && frame == 15) {
            goToScene(12);
        } else if (kind == 1 && frame == 0) {
            // The first menu-loading frame remembers the selection and returns the tutorial and
            // game mode to their menu values.
            requestedScene = selected;
            TutorialScript.state = 0;
            GameFlags.gameMode = 0;
        } else if (kind == 3) {
            loadTeams(frame);
        }
    }

    private static void loadTeams(int frame) {
        switch (frame) {
        case 0:
            String all = new String(ResourceLoader.readBytes("/teams.txt"));
            teamLines = split(all, '\n');
            teamNames = new TextBuffer[2];
            teamLabels = new String[2];
            rosters = new char[2][33][];
            break;
        case 1:
        case 2:
            // a team: "CODE;Full name;kit colour x5", then 11 lines "name;flags"
            int t = frame - 1;
            // Field 0 goes into a 3-char buffer, field 1 becomes the label, and fields 2 to 6 are
            // hex colours, so a field " ff0000" trims and parses to 16711680.
            String[] head = split(teamLines[t * 12], ';');
            teamNames[t] = new TextBuffer(3, 1);
            teamNames[t].append(head[0]);
            teamLabels[t] = head[1];
            for (int c = 0; c < 5; c++) {
                MatchScene.teamColors[t][c] = Integer.parseInt(head[2 + c].trim(), 16);
            }
            for (int p = 0; p < 11; p++) {
                String[] player = split(teamLines[t * 12 + 1 + p], ';');
                rosters[t][p * 3] = player[0].toCharArray();
                // The flags field is parsed as a decimal number and stored as a one-char array.
                rosters[t][p * 3 + 2] = new char[] { (char) Integer.parseInt(player[1].trim()) };
            }
            break;
        case 3:
            numberTextIds = new int[2][11];
            for (int p = 0; p < 11; p++) {
                // Both teams get shirt-number text ids 1 to 11.
                numberTextIds[0][p] = p + 1;
                numberTextIds[1][p] = p + 1;
            }
            staminaLevels = new int[] { 5000, 4000, 3000, 2000, 1000 };
            break;
        case 4:
            offsideRule = Integer.parseInt(teamLines[24].trim());
            break;
        case 5:
            teamLines = null;
            System.gc();
            break;
        }
    }

    /**
     * Counts the separators first, so the result always has one more part than there are
     * separators. Separators next to each other give empty parts, so "a;;b" splits into "a", ""
     * and "b", and an empty string gives one empty part.
     */
    static String[] split(String s, char sep) {
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == sep) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = s.indexOf(sep, start);
            if (end < 0) {
                end = s.length();
            }
            parts[i] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    public static void drawLoadingBar(Graphics g, int frame, int max) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 218);
        g.setColor(0xFFFFFF);
        g.drawRect(27, 150, 121, 9);
        if (frame > 0) {
            // The fill width scales to 118 pixels, so frame 5 of max 10 fills 59; frames past max
            // stay full, and max must not be zero.
            g.fillRect(29, 152, 118 * MathUtil.min(frame, max) / max, 6);
        }
    }

    public static void goToScene(int id) {
        // Re-entering the same scene keeps its selection and scroll; only a change of scene resets
        // them.
        if (id != sceneId) {
            sceneValues[1] = 0;
            scrollPos = 0;
        }
        sceneId = id;
        sceneRedraws = 2;
        if (id == 5) {
            // Scene 5 shows the text id sceneValues[2] + sceneValues[3]; a new id starts again at
            // row 0 with the panel put in phase 5 before setPanelPhase runs.
            int text = sceneValues[2] + sceneValues[3];
            if (text != shownText) {
                shownText = text;
                scrollPos = 0;
                MatchScene.panelPhase = 5;
            }
            MatchScene.setPanelPhase(0, 84);
        }
    }

    public static void clearScene() {
        sceneId = -1;
        sceneValues[1] = 0;
    }

    public static void openMenu() {
        // Only a stored request for 11 opens menu 11; any other request opens the main menu 1.
        goToScene(requestedScene == 11 ? 11 : 1);
        requestedScene = -1;
    }

    private static int[] items() {
        if (sceneId == 11 && GameScreen.mode == 4) {
            // In mode 4, scene 11 uses a fixed list: title 374 and one item, 34, which choose
            // sends back to menu 1.
            return new int[] { 374, 34 };
        }
        if (sceneId == 13) {
            menus[13][1] = AudioPlayer.isSoundOn() ? 13 : 16;
            menus[13][2] = vibrateOn ? 14 : 17;
        }
        // Scenes outside 0 to 13, and those with no menu entry, return null.
        return sceneId >= 0 && sceneId < menus.length ? menus[sceneId] : null;
    }

    public static void updateScene(int keys, boolean reset) {
        // In mode 6 the only input handled is a fresh press of bit 16 that pages an open message.
        if (GameScreen.mode == 6) {
            if (sceneId == 5 && MatchScene.panelPhase != 5 && (keys & ~GameFlags.previousKeys & 16) != 0) {
                // the press is used up: it neither passes nor shoots
                GameFlags.previousKeys |= 16;
                // Each press moves one page forward until the next page would start past the last
                // row. With 10 rows and a page of 4, the presses show rows 0, 4 and 8, and the
                // fourth press closes the panel.
                if (scrollPos + scrollStep < scrollLimit) {
                    scrollPos += scrollStep;
                } else {
                    MatchScene.panelPhase = 2;
                    MatchScene.setPanelPhase(3, 0);
                    if (TutorialScript.state == 2) {
                        TutorialScript.state = 3;
                    }
                }
            }
            return;
        }
        int[] list = items();
        // A menu needs a title and at least one item.
        if (list == null || list.length < 2) {
            return;
        }
        int count = list.length - 1;
        if ((keys & 4) != 0) {
            // Adding count - 1 instead of subtracting 1 keeps the result non-negative, so with 4
            // items, moving back from 0 gives (0 + 3) % 4 = 3, the last item.
            sceneValues[1] = (sceneValues[1] + count - 1) % count;
            sceneRedraws = 2;
        } else if ((keys & 8) != 0) {
            sceneValues[1] = (sceneValues[1] + 1) % count;
            sceneRedraws = 2;
        } else if ((keys & 16) != 0) {
            // The offset of 1 skips the title; these bits are tested as held, so the action
            // repeats on each call while the key is down.
            choose(list[sceneValues[1] + 1]);
            sceneRedraws = 2;
        }
    }

    private static void choose(int item) {
        switch (item) {
        // Each case is a text id from the menus table, so an item's label and its action share the
        // same number.
        case 11: // sound on
        case 12: // sound off
            AudioPlayer.setSoundEnabled(item == 11);
            GameScreen.setMode(2);
            break;
        case 2:
            startGame(1);
            break;
        // Item 3 starts type 3 (penalties) and item 4 starts type 2 (training), following the
        // game-mode values in GameFlags.
        case 3:
            startGame(3);
            break;
        case 4:
            startGame(2);
            break;
        case 5:
            TutorialScript.level = 0;
            startGame(5);
            break;
        case 6:
            goToScene(13);
            break;
        case 7:
            GameScreen.setMode(8);
            break;
        case 8:
            GameScreen.setState(4);
            break;
        // 13 is the label shown while sound is on and 16 while it is off, so choosing either flips
        // the setting; turning sound on also returns to menu mode, which plays track 0.
        case 13:
        case 16:
            AudioPlayer.setSoundEnabled(item == 16);
            if (item == 16) {
                GameFlags.setGameMode(0);
            }
            break;
        case 14:
        case 17:
            // Likewise 14 means vibrate is on and 17 means it is off, so the choice flips it.
            vibrateOn = item == 17;
            AudioPlayer.setVibrateEnabled(vibrateOn);
            break;
        case 15:
        case 34:
            goToScene(1);
            break;
        case 21: // resume
            GameScreen.setMode(6);
            break;
        case 30: // next lesson
            // Falls through into the restart cases, so needsReset is set too, and resetLevel then
            // moves the tutorial to nextLevel.
            nextLevel = TutorialScript.level + 1;
        case 22: // restart
        case 31: // retry
            needsReset = true;
            GameScreen.setMode(6);
            break;
        case 23:
        case 32:
            GameScreen.setMode(3);
            break;
        }
    }

    /**
     * The menu's game type becomes both the game mode and the selection before the screen switches
     * to mode 5.
     */
    private static void startGame(int type) {
        GameFlags.gameMode = type;
        GameScreen.selected = type;
        GameScreen.setMode(5);
    }

    /**
     * Applies a pending lesson change before clearing the scene, then runs the three set-up steps
     * in their required order, because step 2 picks the first state from the players that steps 0
     * and 1 placed.
     */
    public static void resetLevel() {
        needsReset = false;
        if (nextLevel >= 0) {
            TutorialScript.level = nextLevel;
            nextLevel = -1;
        }
        TutorialScript.state = 0;
        clearScene();
        MatchScene.panelPhase = 5;
        for (int phase = 0; phase < 3; phase++) {
            GameFlags.setUpStep(phase);
        }
    }

    public static void drawScene(Graphics g) {
        if (sceneRedraws > 0) {
            sceneRedraws--;
        }
        g.setClip(0, 0, 176, 220);
        int[] list = items();
        // Scene 4 shows the two team labels with text 341 (334 + 7) between them. Java evaluates
        // arguments left to right, so scratchText.length is read after text() has filled the
        // buffer.
        if (sceneId == 4) {
            g.setColor(0xFFFFFF);
            drawText(g, 88, 60, 1, text(teamLabels[0]), scratchText.length, 1, Graphics.HCENTER | Graphics.TOP);
            drawText(g, 88, 80, 0, scratchText, loadString(scratchText, 334, 7), 1, Graphics.HCENTER | Graphics.TOP);
            drawText(g, 88, 100, 1, text(teamLabels[1]), scratchText.length, 1, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (list == null) {
            return;
        }
        int h = fontHeight(1) + 4;
        // Mode 7 centres a boxed list near y 110 over what is already drawn: with 4 entries and h
        // = 20, top = 110 - 40 = 70. Other modes clear the screen and start at y 40.
        int top = GameScreen.mode == 7 ? 110 - list.length * h / 2 : 40;
        if (GameScreen.mode == 7) {
            g.setColor(0x224A35);
            g.fillRect(8, top - 6, 160, list.length * h + 10);
        } else {
            g.setColor(0x003F00);
            g.fillRect(0, 0, 176, 218);
        }
        drawText(g, 88, top, 1, scratchText, loadString(scratchText, list[0], 0), 2, Graphics.HCENTER | Graphics.TOP);
        for (int i = 1; i < list.length; i++) {
            int y = top + i * h + 4;
            // The bar is drawn behind the selected item, which sits at index sceneValues[1] + 1 in
            // the list.
            if (i - 1 == sceneValues[1]) {
                g.setColor(0x4D8F);
                g.fillRect(20, y - 2, 136, h);
            }
            drawText(g, 88, y, 1, scratchText, loadString(scratchText, list[i], 0), 1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Returns the shared scratch buffer, which the next text helper call overwrites.
     */
    private static TextBuffer text(String s) {
        scratchText.setLength(0);
        scratchText.append(s);
        return scratchText;
    }

    public static void drawMessage(Graphics g) {
        // Draws only for scene 5 or 7 while the panel is not in phase 5. Scene 5 takes its text id
        // from sceneValues and scene 7 from messageArgs[0].
        if (sceneId != 5 && sceneId != 7 || MatchScene.panelPhase == 5) {
            return;
        }
        int base = sceneId == 5 ? sceneValues[2] + sceneValues[3] : messageArgs[0];
        String s = expand(strings[base]);
        Font f = fonts[0];
        // rows[0] is the row count and rows[r] is the start offset of row r, counted from 1. With
        // the default pad of 5 the wrap width is 158.
        int[] rows = Renderer.wrap(f, s, 176 - 2 * framePad - 8);
        int h = f.getHeight();
        scrollStep = 4;
        scrollLimit = rows[0];
        // The rows left on this page: with 10 rows and scrollPos 8, only 2 are drawn.
        int shown = MathUtil.min(scrollStep, rows[0] - scrollPos);
        messageRect[0] = 0;
        messageRect[2] = 176;
        // The height always fits a full page, so the box does not shrink on the last page: 4 rows
        // of a 12-pixel font give 58, centred at y 86 to start at y 57.
        messageRect[3] = MathUtil.min(scrollStep, rows[0]) * h + 2 * framePad;
        messageRect[1] = sceneId == 7 ? 24 : 86 - messageRect[3] / 2;
        g.setColor(frameColour);
        // frameWidth nested outlines, each one pixel further in.
        for (int i = 0; i < frameWidth; i++) {
            g.drawRect(i, messageRect[1] + i, 175 - 2 * i, messageRect[3] - 1 - 2 * i);
        }
        g.setFont(f);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < shown; i++) {
            int row = scrollPos + i + 1;
            // A row ends where the next row starts, and the last row ends at the end of the
            // string.
            int end = row < rows[0] ? rows[row + 1] : s.length();
            g.drawSubstring(s, rows[row], end - rows[row], 88, messageRect[1] + framePad + i * h, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public static void setMessageFrame(int left, int pad, int colour, int width) {
        // The left inset and the padding are stored together as one inner margin.
        framePad = left + pad;
        frameColour = colour;
        frameWidth = width;
    }

    public static void tickMessage() {
        // Fires only when the count drops from 1 to 0; a count already at 0 stays idle.
        if (messageTicks > 0 && --messageTicks == 0) {
            MatchScene.setPanelPhase(3, 0);
        }
    }

    // a string with each marker %n replaced by markerTexts[0][n]
    static String expand(String s) {
        // Only the single digit after a % is read, and a % at the very end is left as it is. The
        // rest of the string is expanded recursively, so with slot 0 set to "Reds", "Goal %0!"
        // becomes "Goal Reds!", and an empty slot adds nothing.
        int at = s.indexOf('%');
        if (at < 0 || at + 1 >= s.length()) {
            return s;
        }
        String slot = markerTexts[0][s.charAt(at + 1) - '0'];
        return s.substring(0, at) + (slot == null ? "" : slot) + expand(s.substring(at + 2));
    }

    public static int loadString(TextBuffer buf, int base, int index) {
        buf.setLength(0);
        buf.append(expand(strings[base + index]));
        // Returns the new length so callers can pass it straight to drawText.
        return buf.length;
    }

    public static TextBuffer toText(char[] chars, int from, int to) {
        scratchText.setLength(0);
        // A negative end means up to the end of the array.
        scratchText.append(new String(chars, from, (to < 0 ? chars.length : to) - from));
        return scratchText;
    }

    public static int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static void drawText(Graphics g, int x, int y, int font, TextBuffer text, int length, int colour, int anchor) {
        Font f = fonts[font];
        g.setFont(f);
        // Anchoring is done here by measuring the first length chars, because drawChars is always
        // called with TOP|LEFT: a 60-pixel text HCENTERed at x 88 starts at x 58.
        int w = f.charsWidth(text.chars, 0, length);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        }
        if (colour == 3) {
            g.setColor(0);
            g.drawChars(text.chars, 0, length, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(colours[colour]);
        g.drawChars(text.chars, 0, length, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
