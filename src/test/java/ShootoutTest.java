/*
 * Plays penalty shootouts to a finish. The first test has the human fire on his own kicks and
 * press up on the computer's, then checks the result against the kicks that were recorded. The
 * second restarts the shootout and overwrites the goal tallies so it runs into sudden death.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShootoutTest {

    @Test
    public void a_penaltiesArePlayedToAWinner() {
        // play(1) goes straight to the shootout, and with the thread stopped the test steps it one
        // tick at a time.
        Game.play(1);
        Game.stopThread();
        assertEquals(1024, GameFlags.state);
        assertEquals(16384, GameFlags.subState);
        Game.tick(-2);
        // one tick of down moves the aim 150 in +x from 8471.
        assertEquals(8471 + 150, GameFlags.aimPoint[0]);
        for (int i = 0; i < 3000 && GameFlags.state == 1024; i++) {
            int sub = GameFlags.subState;
            // fire on the human's kick, up for his keeper's dive on the computer's
            Game.tick(sub == 16384 ? -5 : sub == 8192 ? -1 : 0);
            // when the computer's kick ends, with subState going from 8192 to 0, the human's
            // keeper must have element 3 at 7800.
            if (sub == 8192 && GameFlags.subState == 0) {
                assertEquals(7800, MapData.players[GameFlags.humanTeam][0][3]);
            }
        }
        assertEquals(1073741824, GameFlags.state);
        int[] goals = { MapData.teamInfo[0][15], MapData.teamInfo[1][15] };
        assertNotEquals(goals[0], goals[1]);
        // six kicks, three each, is the earliest a best of five can be settled: 3-0 with two kicks
        // left for the trailing team.
        assertTrue(GameFlags.shootoutRound >= 6);
        // the tally counts the first five results of each team, so it is compared only when no
        // more than ten kicks were taken.
        for (int t = 0; t < 2 && GameFlags.shootoutRound <= 10; t++) {
            int scored = 0;
            for (int k = 0; k < 5; k++) {
                scored += GameFlags.shootoutResults[t][k] ? 1 : 0;
            }
            assertEquals(goals[t], scored);
        }
    }

    @Test
    public void b_levelAfterTenKicksGoesOnUntilAPairOfKicksSettlesIt() {
        GameEngine.resetLevel();
        for (int i = 0; i < 5000 && GameFlags.state == 1024; i++) {
            // each time subState is 1, the tallies are overwritten: 0-0 up to kick ten, then 1-0
            // from there on.
            if (GameFlags.subState == 1) {
                // level through ten kicks, then team 0 scores the eleventh and team 1 misses the twelfth
                MapData.teamInfo[0][15] = (short) (GameFlags.shootoutRound >= 10 ? 1 : 0);
                MapData.teamInfo[1][15] = 0;
            }
            Game.tick(GameFlags.subState == 16384 ? -5 : 0);
        }
        assertEquals(1073741824, GameFlags.state);
        // team 0 scores the 11th kick and team 1 misses the 12th, so the shootout ends at 12.
        assertEquals(12, GameFlags.shootoutRound);
    }
}
