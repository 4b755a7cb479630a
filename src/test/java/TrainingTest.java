import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainingTest {

    @Test
    public void keeperSavesAShotAtHimAndIsBeatenInTheCorner() {
        Game.play(2);
        Game.stopThread();
        assertEquals(2, GameFlags.state);
        assertTrue(MapData.ballCarrier == MapData.players[0][10]);
        int[] keeper = MapData.players[1][0];

        Game.tick(16);
        MatchTest.ticksUntil(40, () -> MapData.ballCarrier == keeper);
        // the keeper plays it back to the striker
        MatchTest.ticksUntil(80, () -> MapData.ballCarrier != null && MapData.ballCarrier[11] == 0);

        MatchTest.ballTo(10, 8471, 29000);
        Game.tick(8 | 16);
        MatchTest.ticksUntil(40, () -> GameFlags.state == 4);
        assertEquals(268435456, GameFlags.event);
        MatchTest.ticksUntil(60, () -> GameFlags.state == 2);
        assertEquals(24015, MapData.ball[1]);

        // the pause menu quits training
        Game.screen.start();
        Game.press(-6);
        Game.waitFor("the pause menu", () -> GameScreen.mode == 7 && GameEngine.sceneId == 3);
        Game.choose(2);
        Game.waitFor("the main menu", () -> GameScreen.mode == 4);
    }
}
