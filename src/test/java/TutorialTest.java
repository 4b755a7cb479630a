/*
 * Goes through the tutorial's lessons in name order. lesson() jumps to a lesson by setting
 * TutorialScript.level one below it and choosing next; each lesson opens with a hint that fire
 * dismisses, and lessonDone waits for the menu shown when a lesson ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

    static void lessonDone() {
        Game.waitFor("the lesson done", () -> GameScreen.mode == 7 && GameEngine.sceneId == 11);
    }

    // from the lesson-done menu, "next lesson" into the given one; waits for its hint
    static void lesson(int level) {
        // one below the lesson wanted, because choosing next raises the level by one, as the
        // assertion after checks.
        TutorialScript.level = level - 1;
        Game.choose(0);
        // the hint is up once state is 2 and sceneValues[2] is 375.
        Game.waitFor("the hint", () -> TutorialScript.state == 2 && GameEngine.sceneValues[2] == 375);
        assertEquals(level, TutorialScript.level);
        Game.press(-5);
    }

    @Test
    public void a_lessonZeroPassesWhenThePlayerMoves() {
        Game.play(3);
        Game.waitFor("the hint", () -> TutorialScript.state == 2 && GameEngine.sceneValues[2] == 375);
        Game.press(-5);
        // the sleep gives the game's own thread time to handle the key before state is checked.
        Game.sleep(300);
        assertEquals(3, TutorialScript.state);
        // key -4 moves the player, which passes lesson zero.
        Game.press(-4);
        lessonDone();
    }

    // the timing bar's marker at value v
    static void marker(int v) {
        RangeMonitor.lastUpdate = 0;
        // places the marker at v: marker(50) sets accumulated to a quarter of sweepTime;
        // multiplying before dividing keeps the integer result exact for small v.
        RangeMonitor.accumulated = v * RangeMonitor.sweepTime / 200;
        GameFlags.sweepTimingBar();
    }

    @Test
    public void b_timingBarPassesOnlyAStopInsideAZone() {
        lesson(10);
        Game.waitFor("the bar", () -> RangeMonitor.status == 1);
        marker(10);
        // a stop at 10 lies outside the zone, so the lesson goes on and the bar comes back.
        GameFlags.handleKey(-5);
        Game.sleep(300);
        assertEquals(3, TutorialScript.state);
        Game.waitFor("the bar again", () -> RangeMonitor.status == 1);
        marker(50);
        // ranges[0] and ranges[1] bound the zone, which must contain 50.
        assertTrue(RangeMonitor.ranges[0] <= 50 && 50 <= RangeMonitor.ranges[1]);
        GameFlags.handleKey(-5);
        lessonDone();
    }

    @Test
    public void c_lastLessonEndsTheTutorial() {
        lesson(14);
        // the lesson passes the ball to team 0's slot 10, and fire from there ends the tutorial.
        Game.waitFor("the cross", () -> MapData.ballCarrier == MapData.players[0][10]);
        Game.press(-5);
        Game.waitFor("the tutorial's end in the menu", () -> GameScreen.mode == 4 && GameEngine.sceneId == 11);
    }
}
