import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 5, challenge mode: one run of DCCoil, the methods in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeTest {

    /**
     * Difficulty names in challengeBest order; the results dialog shows each one with its
     * multiplier, d + 1.
     */
    private static final String[] NAMES = { "Easy", "Normal", "Hard", "Expert" };

    @BeforeClass
    public static void start() throws Exception {
        Pilot.start(null);
    }

    /** Starts a challenge of difficulty d from the main menu and closes its start message. */
    private static void challenge(int d) throws Exception {
        Pilot.pick(4);
        Pilot.screen(1);
        Pilot.pick(d);
        Pilot.screen(28);
        assertEquals(2, PuzzleGame.gameMode);
        Pilot.dialog(1, "Collect every item and reach the exit!");
        // 53 is the MIDP code of key 5, which closes the message.
        Pilot.key(53);
    }

    @Test
    public void a_eachDifficultyEndsInItsResultsAndTheRecordsKeepItsBest() throws Exception {
        PuzzleGame pg = Pilot.pg;
        for (int d = 0; d < 4; d++) {
            // The target is above the 1000 a crash takes, so the last crash leaves a score. At d =
            // 2 it is 1200.
            int target = 1000 + 100 * d;
            challenge(d);
            assertEquals(new int[] { 5, 4, 3, 3 }[d], pg.player.getLives());
            // Down to the last life, then a score above the 1000 a crash costs, then the last crash.
            Pilot.play("a longer coil", 1000, false, () -> pg.player.getLength() > 3);
            Pilot.play("last life", 5000, true, () -> pg.player.getLives() == 1);
            // The score the last crash is taken from, even if that crash comes early.
            int[] raw = new int[1];
            Pilot.watch = () -> raw[0] = pg.player.isGameOver() ? raw[0] : pg.score;
            Pilot.play("score", 8000, false, () -> raw[0] > target || pg.player.isGameOver());
            Pilot.play("results", 5000, true, () -> Pilot.results());
            Pilot.watch = null;
            // A crash takes 1000 and the difficulty multiplies what is left. A raw 1250 at d = 2
            // gives 250 * 3 = 750; any raw below 1000 gives 0.
            int score = Math.max(0, raw[0] - 1000) * (d + 1);
            Pilot.dialog(2, "Score", String.valueOf(score), "Best score", NAMES[d] + " " + (d + 1) + "x");
            assertEquals(score, pg.score);
            // Each start has a fresh record store and each difficulty is played once, so its best
            // is this score.
            assertEquals(score, pg.challengeBest[d]);
            Pilot.key(53);
            Pilot.screen(1);
            Pilot.key(-7);
            Pilot.screen(0);
        }
        Pilot.pick(9);
        Pilot.screen(5);
        Pilot.pick(1);
        Pilot.screen(38);
        for (int d = 0; d < 4; d++) {
            Pilot.shows("Challenge records", NAMES[d] + ": " + pg.challengeBest[d]);
        }
        Pilot.key(-6);
        Pilot.screen(5);
        Pilot.key(-7);
        Pilot.screen(0);
    }

    /** Rules: a crash of a longer coil costs a life and 1000 points (not below 0); no life left ends the game. */
    @Test
    public void b_aCrashCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        PuzzleGame pg = Pilot.pg;
        int best = pg.challengeBest[0];
        challenge(0);
        int[] still = new int[2];
        Pilot.play("a first crash", 200, true, () -> {
            CursorPos p = pg.player.getPosition();
            // Counts the frames in a row the head stays on one cell (14 cells a row). Eight such
            // frames, 320 ms, mean the coil has stopped.
            still[1] = p.y * 14 + p.x == still[0] ? still[1] + 1 : 0;
            still[0] = p.y * 14 + p.x;
            return still[1] == 8;
        });
        assertEquals("the coil of 3 crashes for free", 5, pg.player.getLives());
        Pilot.play("a longer coil", 1000, false, () -> pg.player.getLength() > 3);
        assertTrue(pg.score > 0 && pg.score < 1000);
        for (int lives = 4; lives > 0; lives--) {
            int left = lives;
            // left + 1 is the lives before this crash, so the wait ends once one life is lost.
            Pilot.play("crash to " + lives, 3000, true, () -> pg.player.getLives() < left + 1);
            assertEquals(lives, pg.player.getLives());
            // The score was below 1000, and a crash does not take it below 0.
            assertEquals(0, pg.score);
            Pilot.shows("-1000");
            assertFalse(pg.player.isGameOver());
        }
        Pilot.play("the last crash", 3000, true, () -> pg.player.getLives() == 0);
        assertTrue(pg.player.isGameOver());
        Pilot.dialog(2, "Score", "0", "Best score", String.valueOf(best), "Easy 1x");
        assertEquals("a lower score keeps the best", best, pg.challengeBest[0]);
        Pilot.key(53);
        Pilot.screen(1);
    }
}
