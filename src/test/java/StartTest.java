/*
 * Checks the start of the game and the sound question, the main menu's wrap-round, MathUtil's
 * fixed-point angle and square root, and the link on the extras screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_noToTheSoundQuestionThenTheMainMenu() {
        Game.start();
        // down selects no, then fire answers.
        Game.press(-2);
        Game.press(-5);
        assertFalse(AudioPlayer.isSoundOn());
        Game.waitFor("the main menu", () -> GameScreen.mode == 4 && GameEngine.sceneId == 1);
        // down from the first item selects item 1.
        Game.press(-2);
        assertEquals(1, GameEngine.sceneValues[1]);
        // up from the first item goes round to the last
        Game.press(-1);
        // up goes to 0 and then wraps round to 6, the last of the seven items.
        Game.press(-1);
        assertEquals(6, GameEngine.sceneValues[1]);
    }

    @Test
    public void b_atanTableGivesBackEveryHeading() {
        for (int h = 0; h < 256; h++) {
            // the entry 64 on is a quarter turn ahead, the cosine, and the mask wraps the index: h
            // = 200 reads entry 8.
            int dy = MathUtil.sinTable[(h + 64) & 255];
            int dx = MathUtil.sinTable[h];
            // with the cosine as dy, heading 0 points along +y, and every heading must come back
            // within one step.
            assertTrue("heading " + h, MathUtil.angleDiff(MathUtil.atan2Angle(dy, dx), h) <= 1);
        }
    }

    @Test
    public void b_squareRootIsTheWholeRoot() {
        // gives the whole part of the root: 8 gives 2, not 3.
        assertEquals(1, MathUtil.sqrt(3));
        assertEquals(2, MathUtil.sqrt(8));
        assertEquals(3, MathUtil.sqrt(9));
    }

    @Test
    public void c_extrasLinkOpensTheAddressFromTheSetting() {
        Game.choose(5);
        Game.waitFor("the extras screen", () -> GameScreen.mode == 8 && GameEngine.miniGame.active);
        // down to the link, then fire opens the address taken from the setting.
        Game.press(-2);
        Game.press(-5);
        Game.waitFor("the link", () -> "http://localhost:8080/".equals(GameScreen.platformUrl));
    }
}
