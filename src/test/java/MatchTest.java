/*
 * Drives one match through JUnit tests that share the game's static state and run in name order,
 * so each test starts from where the one before left off. The early tests work through the game's
 * own thread with Game.press and Game.waitFor. Once c_ stops that thread, the rest step it with
 * Game.tick and Game.ticksUntil. The helpers place players and the ball by writing straight into
 * MapData's arrays, whose player rows are indexed by team and slot. Scores, cards and sent-off
 * players carry on from test to test, as do the clock and the period, through to the shootout and
 * full time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * the letter prefixes fix the run order the tests depend on, so d_aChase runs before d_pass and
 * l_anAimed before l_theRestarts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    /**
     * returns the row itself, not a copy, so writing to it moves the player in the game.
     */
    static int[] player(int team, int slot) {
        return MapData.players[team][slot];
    }

    // the ball with a player of team 0 at (x, y), facing along +y
    static int[] ballTo(int slot, int x, int y) {
        int[] p = player(0, slot);
        p[0] = x;
        p[1] = y;
        // heading 0 with the ball 180 further along y is what facing +y means here; f_ uses
        // heading 128 with the ball 180 below for the other way.
        p[17] = 0;
        MapData.ball[0] = x;
        MapData.ball[1] = y + 180;
        // the ball is given before he is made the active player.
        MapData.giveBall(p);
        MapData.activePlayer = p;
        return p;
    }

    // how many pixels of the last frame drawn have this colour
    static int pixels(int rgb) {
        // reads a 176 by 220 region from the top left, 38720 pixels, and the mask drops the alpha
        // byte so only the RGB value is compared.
        int[] px = new int[176 * 220];
        Game.frame.getRGB(px, 0, 176, 0, 0, 176, 220);
        int n = 0;
        for (int c : px) {
            if ((c & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    // the direction the ball moves in is the one from the ball to (x, y)
    static void ballHeadsFor(int x, int y) {
        int[] b = MapData.ball;
        // atan2Angle takes dy before dx, so b[5] and b[4] are the ball's motion in y and x; up to
        // 2 steps of the 256-step circle that StartTest checks are allowed.
        int to = MathUtil.atan2Angle(y - b[1], x - b[0]);
        assertTrue(MathUtil.angleDiff(MathUtil.atan2Angle(b[5], b[4]), to) <= 2);
    }

    // an opponent who runs onto the ball from behind the carrier until he wins it or play stops
    static void tackleFromBehind(int[] tackler, int[] carrier) {
        // stops after 300 ticks or once state leaves 2, the play state the tests wait for; the
        // tackler is put back 250 behind every tick because the carrier keeps running.
        for (int i = 0; i < 300 && GameFlags.state == 2; i++) {
            tackler[0] = carrier[0];
            tackler[1] = carrier[1] - 250;
            Game.tick();
        }
    }

    @Test
    public void a_matchLoadsFromTheMenu() {
        Game.play(0);
        // play(0) starts a match; each of the 22 players must have bit 0 of element 10 set, the
        // bit that k_ sees cleared on a sending-off.
        assertEquals(1, GameFlags.gameMode);
        assertEquals(128, GameFlags.state);
        for (int t = 0; t < 2; t++) {
            for (int s = 0; s < 11; s++) {
                assertEquals(1, player(t, s)[10] & 1);
            }
        }
    }

    @Test
    public void b_pauseMenuRestartsAndResumes() {
        // a score of 3 is set so the restart shows itself by putting it back to 0.
        MapData.teamInfo[0][6] = 3;
        Game.press(-6);
        Game.waitFor("the pause menu", () -> GameScreen.mode == 7 && GameEngine.sceneId == 0);
        // item 1 of the pause menu restarts the match and item 0 resumes it.
        Game.choose(1);
        Game.waitFor("the match again", () -> GameScreen.mode == 6 && MapData.teamInfo[0][6] == 0);
        Game.press(-6);
        Game.waitFor("the pause menu", () -> GameScreen.mode == 7);
        Game.choose(0);
        Game.waitFor("the match", () -> GameScreen.mode == 6);
    }

    @Test
    public void c_hiddenInPlayTheMatchComesBackPaused() {
        // two presses of fire take the match from its start into play.
        Game.press(-5);
        Game.press(-5);
        Game.waitFor("play", () -> GameFlags.state == 2);
        // hiding during play must bring up the pause menu once the screen is shown again.
        Game.screen.hideNotify();
        Game.screen.showNotify();
        Game.waitFor("the pause menu", () -> GameScreen.mode == 7 && GameEngine.sceneId == 0);
        Game.choose(0);
        Game.waitFor("the match", () -> GameScreen.mode == 6);
        // from here on, every later test in this class steps the game itself with Game.tick.
        Game.stopThread();
    }

    @Test
    public void d_aChaseEndsWithItsTimer() {
        Game.ticksUntil(200, () -> GameFlags.state == 2);
        int[] p = player(1, 5);
        // within 12 ticks of the chase being set, element 22 must be back at 0.
        MapData.chaseBall(p, 1);
        for (int i = 0; i < 12; i++) {
            Game.tick();
        }
        assertEquals(0, p[22]);
    }

    @Test
    public void d_passGoesToTheMateAhead() {
        Game.ticksUntil(200, () -> GameFlags.state == 2);
        // team 0's outfield slots go back to y 1000, so slot 9 is the only mate ahead once slot 5
        // is placed at y 8000.
        for (int s = 1; s < 11; s++) {
            player(0, s)[1] = 1000;
        }
        ballTo(5, 8471, 8000);
        int[] mate = player(0, 9);
        // the mate is 3000 across and 5000 ahead of the carrier.
        mate[0] = 11471;
        mate[1] = 13000;
        Game.tick(-5);
        assertSame(mate, GameFlags.passTarget);
        ballHeadsFor(mate[0], mate[1]);
        Game.tick();
        // past blue's last defender, with the offside rule off: his pointer is not the offside one
        ballTo(5, 8471, 26000);
        mate[1] = 30000;
        Game.tick();
        Game.tick();
        // a count of 0 means the last frame drawn has no pixel of the colour the test takes for
        // the offside pointer.
        assertEquals(0, pixels(0x969696));
    }

    @Test
    public void e_shotNearGoalScoresForTheShooter() {
        Game.ticksUntil(200, () -> GameFlags.state == 2);
        // near the goal, the keeper out of position: fire with down held shoots at a corner
        ballTo(10, 8471, 28500);
        // team 1's keeper goes to x 3000, far across from the shot at 8471.
        player(1, 0)[0] = 3000;
        Game.tick(-2, -5);
        Game.ticksUntil(40, () -> GameFlags.state == 4);
        assertEquals(268435456, GameFlags.event);
        // team 0's first goal; f_ counts on it still being there.
        assertEquals(1, MapData.teamInfo[0][6]);
        // the shot ends up on the side of higher x, the corner this key pair picks.
        assertTrue(MapData.ball[0] > 8471);
        // waits for play again so the next test starts in play.
        Game.ticksUntil(200, () -> GameFlags.state == 2);
    }

    @Test
    public void f_computerShootsNearGoalAndTheGoalIsItsOwn() {
        int[] c = player(1, 9);
        c[0] = 8471;
        c[1] = 5500;
        // 128 is half of the 256-step circle, so he faces -y, toward the ball 180 below him.
        c[17] = 128;
        MapData.ball[0] = 8471;
        MapData.ball[1] = 5320;
        MapData.giveBall(c);
        player(0, 0)[0] = 3000;
        // no key is pressed; the computer's own play must produce the goal.
        Game.ticksUntil(40, () -> GameFlags.state == 4);
        assertEquals(268435456, GameFlags.event);
        assertEquals(1, MapData.teamInfo[0][6]);
        // team 0 keeps its goal from e_ and team 1 now has one.
        assertEquals(1, MapData.teamInfo[1][6]);
        Game.ticksUntil(200, () -> GameFlags.state == 2);
    }

    @Test
    public void g_shotWideOfThePostIsAGoalKickNotAGoal() {
        int[] p = ballTo(9, 12000, 30000);
        // the kick goes from x 12000 to 11000 and past y 32500, the end of the pitch on the side
        // of higher y.
        MapData.kick(p, 11000, 32500, 600, 0);
        Game.ticksUntil(20, () -> GameFlags.state == 4);
        assertEquals(67108864, GameFlags.event);
        // the score is still team 0's single goal, so nothing was added.
        assertEquals(1, MapData.teamInfo[0][6]);
        Game.ticksUntil(60, () -> GameFlags.state == 2);
        // the other team's keeper has the ball in his area
        assertSame(player(1, 0), MapData.ballCarrier);
        assertEquals(30415, MapData.ball[1]);
    }

    @Test
    public void h_ballOverItsOwnGoalLineIsACornerFromTheCornerSpot() {
        int[] p = player(1, 3);
        // a team 1 player sends the ball over the line behind his own goal, from y 31200 toward
        // 33000.
        p[0] = 12000;
        p[1] = 31000;
        MapData.ball[0] = 12000;
        MapData.ball[1] = 31200;
        MapData.giveBall(p);
        MapData.kick(p, 12500, 33000, 500, 0);
        Game.ticksUntil(20, () -> GameFlags.state == 4);
        assertEquals(64, GameFlags.event);
        Game.ticksUntil(60, () -> GameFlags.state == 2);
        // the corner goes to team 0, the side opposite the player who put the ball out.
        assertEquals(0, MapData.ballCarrier[11]);
        assertEquals(16842, MapData.ballCarrier[0]);
        assertEquals(31915, MapData.ballCarrier[1]);
    }

    @Test
    public void i_ballOverTheTouchLineIsAThrowInForTheOtherTeam() {
        int[] p = ballTo(9, 16500, 12000);
        // the kick from x 16500 to 17500 crosses the touch line.
        MapData.kick(p, 17500, 12000, 400, 0);
        Game.ticksUntil(20, () -> GameFlags.state == 4);
        assertEquals(16777216, GameFlags.event);
        Game.ticksUntil(60, () -> GameFlags.state == 2);
        // team 0 put the ball out, so team 1 takes the throw.
        assertEquals(1, MapData.ballCarrier[11]);
        assertEquals(16942, MapData.ballCarrier[0]);
    }

    @Test
    public void j_aTackleFromBehindIsAFoulAndTheFouledTeamsFreeKick() {
        // won from the front, the ball is the tackler's and play goes on
        int[] c = ballTo(6, 8471, 12000);
        int[] tackler = player(1, 9);
        // the loop ends when the ball leaves c or after 300 ticks; the tackler is held 400 ahead
        // in y, in front of a carrier facing +y.
        for (int i = 0; i < 300 && MapData.ballCarrier == c; i++) {
            tackler[0] = 8471;
            tackler[1] = 12400;
            Game.tick();
        }
        assertSame(tackler, MapData.ballCarrier);
        // state stays 2, so there was no foul.
        assertEquals(2, GameFlags.state);

        c = ballTo(6, 8471, 12000);
        tackleFromBehind(tackler, c);
        // subState 1024 follows the foul from behind, and the foul is recorded against the
        // tackler.
        assertEquals(1024, GameFlags.subState);
        assertSame(tackler, GameFlags.foulPlayer);
        // far from goal: no card
        Game.ticksUntil(60, () -> GameFlags.subState == 512);
        assertEquals(0, tackler[43]);
        // the focus moves to the fouled carrier, who then restarts play with the ball.
        assertSame(c, player(GameFlags.focusTeam, GameFlags.focusPlayer));
        Game.ticksUntil(60, () -> GameFlags.state == 2);
        assertSame(c, MapData.ballCarrier);
        for (int s = 0; s < 11; s++) {
            // each team 1 player must stand at least 2700 from the free kick.
            assertTrue(MapData.distance(player(1, s), c[0], c[1]) >= 2700);
        }
    }

    @Test
    public void k_aSecondCardSendsThePlayerOff() {
        // y 25000 puts this free kick much nearer goal than j_'s at 12000.
        int[] c = ballTo(10, 8471, 25000);
        int[] tackler = player(1, 3);
        // one card already, so the foul gives a second.
        tackler[43] = 1;
        tackleFromBehind(tackler, c);
        Game.ticksUntil(60, () -> GameFlags.state == 65536);
        assertEquals(3, GameFlags.eventType);
        assertEquals(2, tackler[43]);
        // a card count of 2 clears the in-play bit.
        assertEquals(0, tackler[10] & 1);
        for (int t = 0; t < 200; t++) {
            Game.tick();
            // for 200 ticks, team 1's pick for the ball must not be the player who was sent off.
            assertTrue(MapData.nearestToBall(1) != tackler);
        }
        // in shooting range the human's free kick is aimed
        assertEquals(8192, GameFlags.state);
    }

    @Test
    public void l_anAimedFreeKickGoesTowardTheAimPoint() {
        // goes on from the aimed free kick k_ left.
        Game.ticksUntil(60, () -> GameFlags.isAiming());
        for (int i = 0; i < 5; i++) {
            // each tick with -1 held moves the aim 150 in -x, so five ticks give 8471 - 750 =
            // 7721.
            Game.tick(-1);
        }
        assertEquals(8471 - 750, GameFlags.aimPoint[0]);
        // fire takes the kick and play resumes at once.
        Game.tick(-5);
        assertEquals(2, GameFlags.state);
        ballHeadsFor(GameFlags.aimPoint[0], 32415);
    }

    @Test
    public void l_theRestartsASentOffPlayerWouldTakeGoToPlayersInPlay() {
        int[] king = player(0, 10);
        int[] keeper = player(1, 0);
        // both are given two cards and lose the in-play bit, as k_'s sending-off did.
        king[43] = keeper[43] = 2;
        king[10] &= ~1;
        keeper[10] &= ~1;
        // blue scores past red's keeper: red kicks off without its 10
        MapData.ball[0] = 8471;
        MapData.ball[1] = 2000;
        // team 1's slot 9 kicks the ball from y 2000 toward y -500, past team 0's keeper, who has
        // been moved to x 3000.
        MapData.kick(player(1, 9), 8471, -500, 600, 0);
        player(0, 0)[0] = 3000;
        Game.ticksUntil(40, () -> GameFlags.state == 4);
        assertEquals(268435456, GameFlags.event);
        Game.ticksUntil(200, () -> GameFlags.state == 2);
        // team 0 kicks off with a player still in play, not its slot 10.
        assertEquals(0, MapData.ballCarrier[11]);
        assertEquals(1, MapData.ballCarrier[10] & 1);
        // wide of blue's post: a goal kick without blue's keeper
        MapData.kick(ballTo(9, 12000, 30000), 11000, 32500, 600, 0);
        Game.ticksUntil(20, () -> GameFlags.state == 4);
        Game.ticksUntil(60, () -> GameFlags.state == 2);
        // team 1 takes the goal kick with a player in play, not its keeper.
        assertEquals(1, MapData.ballCarrier[11]);
        assertEquals(1, MapData.ballCarrier[10] & 1);
    }

    @Test
    public void m_halfTimeChangesEnds() {
        // 44:58 leaves two seconds of the first half.
        GameFlags.minutes = 44;
        GameFlags.seconds = 58;
        Game.ticksUntil(200, () -> GameFlags.state == 8);
        assertEquals(45, GameFlags.minutes);
        Game.ticksUntil(100, () -> GameFlags.period == 1);
        // bit 0 of teamInfo[0][0] is set when ends change.
        assertEquals(1, MapData.teamInfo[0][0] & 1);
        // blue kicked off the first half: red kicks off the second
        assertEquals(0, MapData.ballCarrier[11]);
    }

    @Test
    public void n_levelScoreGoesToExtraTimeThenTheShootout() {
        Game.ticksUntil(200, () -> GameFlags.state == 2);
        // 1-1 so the second half ends level.
        MapData.teamInfo[0][6] = 1;
        MapData.teamInfo[1][6] = 1;
        GameFlags.minutes = 44;
        Game.ticksUntil(60, () -> GameFlags.state == 8);
        Game.ticksUntil(100, () -> GameFlags.period == 2);
        // the bit flips at each period: 1 after the first, 0 after the second, then 1 after the
        // first period of extra time.
        assertEquals(0, MapData.teamInfo[0][0] & 1);
        Game.ticksUntil(200, () -> GameFlags.state == 2);
        // setting minutes to 14 brings the end of each extra period within 100 ticks.
        GameFlags.minutes = 14;
        Game.ticksUntil(100, () -> GameFlags.period == 3);
        assertEquals(1, MapData.teamInfo[0][0] & 1);
        Game.ticksUntil(200, () -> GameFlags.state == 2);
        GameFlags.minutes = 14;
        // state 1024 is the shootout, the state ShootoutTest starts in.
        Game.ticksUntil(100, () -> GameFlags.state == 1024);
        assertEquals(4, GameFlags.period);
        // red's 10 was sent off: the next slot down takes red's first kick
        assertSame(player(0, 9), GameFlags.penaltyTaker);
    }

    @Test
    public void o_aLeadAtTheEndIsFullTime() {
        GameFlags.period = 1;
        // period 1 and state 8 force the end of the second half.
        GameFlags.setState(8, 0, -1, -1);
        // 2 against team 1's 1 from n_, so team 0 leads.
        MapData.teamInfo[0][6] = 2;
        Game.ticksUntil(100, () -> GameFlags.state == 1073741824);
        for (int i = 0; i < 25; i++) {
            Game.tick();
        }
        // after 25 more ticks, fire leaves the match for GameScreen mode 3.
        Game.tick(-5);
        assertEquals(3, GameScreen.mode);
    }
}
