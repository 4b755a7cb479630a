/*
 * Walks the menus of a freshly started game in name order, each test going on from the screen the
 * one before left: the options toggles, key input while the screen is hidden, the extras screen
 * and its pages, then exit. Input goes through Game.press and Game.choose, and results are read
 * from the static fields of GameScreen, GameEngine and AudioPlayer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static boolean vibrateOn() throws Exception {
        // reads a private static field through reflection, so getBoolean takes null; renaming the
        // field makes getDeclaredField throw NoSuchFieldException and the test fails.
        Field f = AudioPlayer.class.getDeclaredField("vibrateOn");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    @Test
    public void a_optionsToggleSoundAndVibration() throws Exception {
        Game.start();
        // fire at the sound question answers yes, as the assertion shows.
        Game.press(-5);
        assertTrue(AudioPlayer.isSoundOn());
        Game.waitFor("the main menu", () -> GameScreen.mode == 4 && GameEngine.sceneId == 1);
        Game.choose(4);
        // main menu item 4 opens the options, scene 13.
        assertEquals(13, GameEngine.sceneId);
        Game.press(-5);
        assertFalse(AudioPlayer.isSoundOn());
        Game.press(-5);
        assertTrue(AudioPlayer.isSoundOn());
        // option 1 holds the vibration toggle, and option 2 goes back to the main menu, scene 1.
        Game.choose(1);
        assertTrue(vibrateOn());
        Game.press(-5);
        assertFalse(vibrateOn());
        Game.choose(2);
        assertEquals(1, GameEngine.sceneId);
    }

    @Test
    public void b_hidingPausesAndShowingResumes() {
        Game.screen.hideNotify();
        // while the screen is hidden, a down press must leave the selection at 0.
        Game.press(-2);
        assertEquals(0, GameEngine.sceneValues[1]);
        Game.screen.showNotify();
        Game.press(-2);
        assertEquals(1, GameEngine.sceneValues[1]);
    }

    @Test
    public void c_extrasScreenSwitchesEntriesOpensItsPagesAndReturns() {
        Game.choose(5);
        MiniGame mg = GameEngine.miniGame;
        Game.waitFor("the extras screen", () -> GameScreen.mode == 8 && mg.active);
        // key -4 moves to the next entry and -3 moves back.
        Game.press(-4);
        Game.waitFor("the next entry", () -> mg.entryIndex == 1);
        Game.press(-3);
        Game.waitFor("the first entry again", () -> mg.entryIndex == 0);
        Game.press(-5);
        Game.waitFor("the help page", () -> mg.page == 1);
        Game.press(-5);
        Game.waitFor("the entries", () -> mg.page == 0);
        // key -6 opens the about page, and fire returns from either page.
        Game.press(-6);
        Game.waitFor("the about page", () -> mg.page == 2);
        Game.press(-5);
        Game.waitFor("the entries", () -> mg.page == 0);
        // key -7 leaves the extras screen for the main menu.
        Game.press(-7);
        Game.waitFor("the main menu", () -> GameScreen.mode == 4 && GameEngine.sceneId == 1);
    }

    @Test
    public void d_exitEndsTheMidlet() {
        Game.choose(6);
        // the MIDlet counts as destroyed once microemu's bridge no longer has a context for it.
        Game.waitFor("the MIDlet destroyed", () -> org.microemu.MIDletBridge.getMIDletContext(GameScreen.midlet) == null);
    }
}
