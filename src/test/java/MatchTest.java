import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    static int[] player(int team, int slot) {
        return MapData.players[team][slot];
    }

    // the ball with a player of team 0 at (x, y), facing along +y
    static int[] ballTo(int slot, int x, int y) {
        int[] p = player(0, slot);
        p[0] = x;
        p[1] = y;
        p[17] = 0;
        MapData.ball[0] = x;
        MapData.ball[1] = y + 180;
        MapData.giveBall(p);
        MapData.activePlayer = p;
        return p;
    }

    static void ticksUntil(int max, Game.Cond c) {
        for (int i = 0; i < max && !c.ok(); i++) {
            Game.tick(0);
        }
        assertTrue(c.ok());
    }

    @Test
    public void a_matchLoadsThroughTheLoadingSteps() {
        Game.play(0);
        assertEquals(0, GameScreen.stepFailed);
        assertEquals(128, GameFlags.state);
        assertEquals("RED", GameEngine.teamNames[0].toSlot());
        assertEquals(1, MapData.players[1][3][10] & 1);
        // the animations: 8 of them, each with frames in the 8 directions
        assertEquals(8, MatchScene.animFrameData.length);
        assertEquals(2, MatchScene.animPartData[1][5].length);
        assertEquals(5, MatchScene.animPartData[1][5][1]);

        // the pause menu: restart brings the match back to 0-0, resume goes on
        MapData.teamInfo[0][6] = 3;
        Game.press(-6);
        Game.waitFor("the pause menu", () -> GameScreen.mode == 7 && GameEngine.sceneId == 0);
        Game.choose(1);
        Game.waitFor("the match again", () -> GameScreen.mode == 6 && MapData.teamInfo[0][6] == 0);
        Game.press(-6);
        Game.waitFor("the pause menu", () -> GameScreen.mode == 7);
        Game.choose(0);
        Game.waitFor("the match", () -> GameScreen.mode == 6);
        // hidden during the opening pan, the pan starts again
        Game.screen.hideNotify();
        Game.screen.showNotify();
        Game.sleep(300);
        assertEquals(6, GameScreen.mode);
        assertEquals(128, GameFlags.state);
        Game.stopThread();
    }

    @Test
    public void b_spriteFileIsReadWithItsPalette() {
        Sprite cards = Sprite.load("/mcards.spr");
        assertEquals(7, cards.frames[0].length);
        assertEquals(5, cards.frameWidth(1));
        int[] rgb = new int[1];
        cards.frames[0][2].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFFE62828, rgb[0]);
        Sprite net = Sprite.loadWithPalette("/pointers_new.spr", new byte[] { 0, 0, 0, 1, 2, 3, 0, 0, 0, 9, 8, 7 }, 0, 2, 2, true);
        net.frames[1][0].getRGB(rgb, 0, 1, 4, 0, 1, 1);
        assertEquals(0xFF090807, rgb[0]);
    }

    @Test
    public void c_shortMatchCountsAGoalAndPassesHalfTime() {
        Game.tick(16);
        Game.tick(0);
        Game.tick(16);
        ticksUntil(100, () -> GameFlags.state == 2);
        // near the goal, the keeper out of position: fire with down held shoots at a corner
        ballTo(10, 8471, 28500);
        player(1, 0)[0] = 3000;
        Game.tick(8 | 16);
        ticksUntil(40, () -> GameFlags.state == 4);
        assertEquals(268435456, GameFlags.event);
        assertEquals(1, MapData.teamInfo[0][6]);
        ticksUntil(200, () -> GameFlags.state == 2);
        ticksUntil(3000, () -> GameFlags.state == 8);
        assertEquals(45, GameFlags.minutes);
        ticksUntil(100, () -> GameFlags.period == 1);
        // ends changed: team 0 now attacks toward y 0
        assertEquals(1, MapData.teamInfo[0][0] & 1);
    }

    @Test
    public void d_aPlayerWhoReachesTheLooseBallTakesIt() {
        ticksUntil(200, () -> GameFlags.state == 2);
        int[] b = MapData.ball;
        MapData.ballCarrier = null;
        b[10] = 0;
        b[14] = 1;
        b[15] = 0;
        b[0] = 3000;
        b[1] = 16000;
        int[] p = player(0, 3);
        p[0] = 3000;
        p[1] = 15800;
        MapData.updateMap();
        assertTrue(MapData.ballCarrier == p);
        assertEquals(0x80, b[10] & 0x80);
        assertEquals(0 | 3 << 1, b[14]);
        assertTrue(MapData.activePlayer == p);
    }

    @Test
    public void e_shotWideOfThePostIsAGoalKickNotAGoal() {
        // in the second half team 0 attacks toward y 0
        int goals = MapData.teamInfo[0][6];
        int[] p = ballTo(9, 12000, 2000);
        MapData.kick(p, 11000, -500, 600, 0);
        ticksUntil(20, () -> GameFlags.state == 4);
        assertEquals(67108864, GameFlags.event);
        assertEquals(goals, MapData.teamInfo[0][6]);
        ticksUntil(60, () -> GameFlags.state == 2);
        // the other team's keeper has the ball in his area
        assertTrue(MapData.ballCarrier == player(1, 0));
        assertEquals(1600, MapData.ball[1]);
    }

    @Test
    public void f_ballOverTheTouchLineIsAThrowInForTheOtherTeam() {
        int[] p = ballTo(9, 16500, 12000);
        MapData.kick(p, 17500, 12000, 400, 0);
        ticksUntil(20, () -> GameFlags.state == 4);
        assertEquals(16777216, GameFlags.event);
        ticksUntil(60, () -> GameFlags.state == 2);
        assertEquals(1, MapData.ballCarrier[11]);
        assertEquals(16942, MapData.ballCarrier[0]);
    }

    @Test
    public void g_levelScoreGoesToExtraTimeThenTheShootout() {
        MapData.teamInfo[0][6] = 1;
        MapData.teamInfo[1][6] = 1;
        GameFlags.minutes = 44;
        ticksUntil(60, () -> GameFlags.state == 8);
        ticksUntil(100, () -> GameFlags.period == 2);
        GameFlags.period = 3;
        ticksUntil(200, () -> GameFlags.state == 2);
        MapData.teamInfo[0][6] = MapData.teamInfo[1][6];
        GameFlags.minutes = 14;
        ticksUntil(100, () -> GameFlags.state == 1024);
        assertEquals(4, GameFlags.period);
    }

    @Test
    public void h_aLeadAtTheEndIsFullTime() {
        GameFlags.period = 1;
        GameFlags.setFlags(8, 0, -1, -1);
        MapData.teamInfo[0][6] = 2;
        ticksUntil(100, () -> GameFlags.state == 1073741824);
        for (int i = 0; i < 25; i++) {
            Game.tick(0);
        }
        Game.tick(16);
        assertEquals(3, GameScreen.mode);
    }
}
