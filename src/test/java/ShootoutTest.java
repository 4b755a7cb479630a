import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShootoutTest {

    @Test
    public void penaltiesArePlayedToAWinner() {
        Game.play(1);
        Game.stopThread();
        assertEquals(1024, GameFlags.state);
        assertEquals(16384, GameFlags.subState);
        Game.tick(8);
        assertEquals(8471 + 150, GameFlags.aimPoint[0]);
        for (int i = 0; i < 3000 && GameFlags.state == 1024; i++) {
            Game.tick(GameFlags.subState == 16384 ? 16 : 0);
        }
        assertEquals(1073741824, GameFlags.state);
        int[] goals = { MapData.teamInfo[0][15], MapData.teamInfo[1][15] };
        assertNotEquals(goals[0], goals[1]);
        assertTrue(GameFlags.shootoutRound >= 6);
        for (int t = 0; t < 2 && GameFlags.shootoutRound <= 10; t++) {
            int scored = 0;
            for (int k = 0; k < 5; k++) {
                scored += GameFlags.shootoutResults[t][k] ? 1 : 0;
            }
            assertEquals(goals[t], scored);
        }
    }
}
