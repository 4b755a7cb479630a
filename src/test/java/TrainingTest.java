/*
 * Runs training mode, where team 0's slot 10 has the ball against team 1's keeper: the tests cover
 * the shot and save, the restart after the ball goes out, and running and stamina. With the thread
 * stopped the tests step the game by ticks, and the last one starts the thread again to quit from
 * the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest {

    @Test
    public void a_keeperSavesAShotAtHimAndPlaysItBack() {
        Game.play(2);
        Game.stopThread();
        assertEquals(2, GameFlags.state);
        assertSame(MapData.players[0][10], MapData.ballCarrier);
        int[] keeper = MapData.players[1][0];
        // fire shoots, and the keeper must win the ball within 40 ticks.
        Game.tick(-5);
        Game.ticksUntil(40, () -> MapData.ballCarrier == keeper);
        // within the next 80 ticks a team 0 player must have the ball again.
        Game.ticksUntil(80, () -> MapData.ballCarrier != null && MapData.ballCarrier[11] == 0);
    }

    @Test
    public void b_afterTheBallGoesOutItIsTheStrikersAgain() {
        // reuses MatchTest's helper and the wide shot from its g_ test.
        int[] p = MatchTest.ballTo(9, 12000, 30000);
        MapData.kick(p, 11000, 32500, 600, 0);
        Game.ticksUntil(20, () -> GameFlags.state == 4);
        Game.ticksUntil(60, () -> GameFlags.state == 2);
        assertSame(MapData.players[0][10], MapData.ballCarrier);
        assertEquals(24015, MapData.ball[1]);
    }

    @Test
    public void c_theStrikerRunsWithTheArrowsTiresAndGetsHisBreathBack() {
        int[] p = MapData.players[0][10];
        int x = p[0];
        int y = p[1];
        // each tick with -1 held moves him 120 in -x: 61 × 120 = 7320, with y unchanged.
        for (int i = 0; i < 61; i++) {
            Game.tick(-1);
        }
        assertEquals(x - 61 * 120, p[0]);
        assertEquals(y, p[1]);
        // element 45 rises while he runs.
        assertTrue(p[45] > 0);
        Game.tick(-4);
        // a single tick of -4 moves him 120 in +y at once.
        assertEquals(y + 120, p[1]);
        for (int i = 0; i < 300; i++) {
            Game.tick();
        }
        // 300 ticks without a key bring element 45 back to 0.
        assertEquals(0, p[45]);
    }

    @Test
    public void d_thePauseMenuQuitsTraining() {
        // restarts the thread that has been stopped since a_.
        Game.screen.start();
        Game.press(-6);
        Game.waitFor("the pause menu", () -> GameScreen.mode == 7 && GameEngine.sceneId == 3);
        Game.choose(2);
        Game.waitFor("the main menu", () -> GameScreen.mode == 4);
    }
}
