import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsAndReachesTheMainMenu() {
        Game.start();
        Game.press(-5);
        assertTrue(AudioPlayer.isSoundOn());
        Game.waitFor("the main menu", () -> GameScreen.mode == 4 && GameEngine.sceneId == 1);
        Game.press(-2);
        assertEquals(1, GameEngine.sceneValues[1]);

        // the shipped atan table gives back every heading that the sine table steps along
        for (int h = 0; h < 256; h++) {
            int dy = MathUtil.cache[(h + 64) & 255];
            int dx = MathUtil.cache[h];
            assertTrue("heading " + h, MathUtil.angleDiff(MathUtil.atan2Angle(dy, dx), h) <= 1);
        }
    }
}
