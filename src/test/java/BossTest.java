import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6: the extra round after a level with a bonus stage, level 16 through its helper phases
 * to the end of the game, and the continue's price. One run of DCCoil with the unlock sequence
 * enabled (src/test/resources/unlock.jad), the methods in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {

    /**
     * One game run serves all tests. With the name order, each test starts where the one before it
     * left off.
     */
    @BeforeClass
    public static void start() throws Exception {
        Pilot.start("unlock.jad");
        // This key sequence has to come first for the unlock message to appear.
        for (int k : new int[] { 55, 56, 54, 51, 50, 50, 52, 51, 50, 56 }) {
            Pilot.key(k);
        }
        Pilot.shows("All levels unlocked!");
        // The first Play starts level 1; quitting it leads to the level select, where 0 unlocks all.
        Pilot.pick(3);
        Pilot.screen(28);
        Pilot.quitLevel(37);
        Pilot.key(48);
        // Waits until the level select reports all 16 levels.
        Pilot.until("all levels", 10, () -> Pilot.scene.getMaxLevel() == 16);
    }

    /** From the level select, starts level n. */
    private static void level(int n) {
        Pilot.screen(37);
        // Steps the current level toward n. The 16-step bound ends the loop if n is never reached.
        for (int i = 0; i < 16 && Pilot.scene.getCurrentLevel() != n; i++) {
            Pilot.key(Pilot.scene.getCurrentLevel() < n ? 54 : 52);
        }
        Pilot.key(53);
        Pilot.screen(28);
        assertEquals(n, PuzzleGame.currentLevel);
    }

    @Test
    public void a_level2WithItsBonusItemsLeadsToTheExtraRound() {
        PuzzleGame pg = Pilot.pg;
        level(2);
        assertTrue(pg.blocks[0].hasBonus);
        int[] credits = new int[1];
        Pilot.play("extra round", 4000, false, () -> {
            // Keeps updating the count only until extraRound turns on, so it holds the credits
            // from before the continue took them.
            credits[0] = PuzzleGame.extraRound ? credits[0] : pg.credits;
            return PuzzleGame.extraRound;
        });
        assertEquals("3 bonus items, 3 credits", 3, credits[0]);
        assertEquals("the continue costs the 3 credits", 0, pg.credits);
        Pilot.until("bonus stage", 100, () -> PuzzleGame.stage == 4);
        Pilot.dialog(4, "Extra round: collect as much as you can for bonus points.");
        Pilot.key(53);
        // A crash drops the coil's cells one at a time as pieces; taking them all opens the exit.
        List<Integer> drops = new ArrayList<>();
        Pilot.play("pieces dropped", 2000, false, () -> {
            // Records each rise in pendingPieces while dropping. Pieces one at a time means the
            // list reads 1, 2, 3, and so on.
            if (pg.dropping && pg.pendingPieces > (drops.isEmpty() ? 0 : drops.get(drops.size() - 1))) {
                drops.add(pg.pendingPieces);
            }
            // Needs at least two drops, so the one-at-a-time check has a step to compare.
            return drops.size() > 1 && !pg.dropping;
        });
        for (int i = 0; i < drops.size(); i++) {
            assertEquals("one piece at a time: " + drops, i + 1, (int) drops.get(i));
        }
        int before = pg.score;
        Pilot.play("extra round results", 3000, false, () -> Pilot.results());
        assertTrue(PuzzleGame.extraFinished && pg.score > before);
        int score = pg.score;
        Pilot.dialog(2, "Level complete!", String.valueOf(score));
        Pilot.key(53);
        Pilot.screen(37);
        // levelBest is 0-based, so index 1 is level 2.
        assertEquals(score, pg.levelBest[1]);
    }

    @Test
    public void b_level16PlaysItsPhasesAndEndsTheGame() throws Exception {
        PuzzleGame pg = Pilot.pg;
        level(16);
        assertTrue(PuzzleGame.bossLevel);
        List<Integer> phases = new ArrayList<>();
        int[][] last = new int[1][];
        int[] cuts = new int[1];
        Pilot.watch = () -> {
            // Adds a phase only when it differs from the last one recorded, so the list is the
            // order of the phases.
            if (PuzzleGame.stage == PuzzleGame.bossStage && (phases.isEmpty()
                    || phases.get(phases.size() - 1) != PuzzleGame.bossPhase)) {
                phases.add(PuzzleGame.bossPhase);
            }
            int[] now = new int[pg.pieces.length];
            for (int i = 0; i < now.length; i++) {
                // Cells of each active helper, 0 for an inactive slot.
                now[i] = pg.pieces[i].isActive() ? pg.pieces[i].getData().length : 0;
            }
            // A helper cut in two: a new helper takes the part after the cut cell if it has 3 cells.
            boolean added = false;
            for (int k = 0; last[0] != null && k < now.length; k++) {
                if (last[0][k] == 0 && now[k] > 0) {
                    added = true;
                    cuts[0]++;
                    boolean split = false;
                    for (int s = 0; s < now.length; s++) {
                        // A split means another helper lost exactly the new part plus the cut
                        // cell: 7 cells become 3, 1 and 3.
                        split |= s != k && last[0][s] == now[s] + now[k] + 1;
                    }
                    assertTrue("split " + Arrays.toString(last[0]) + " -> " + Arrays.toString(now), split && now[k] >= 3);
                }
            }
            for (int s = 0; last[0] != null && !added && s < now.length; s++) {
                // Without a new helper, a helper may shrink only if the part cut off, without the
                // cut cell, is under 3 cells. For example, 7 to 4 leaves 2.
                assertTrue("a shorter part is no helper", now[s] == 0 || now[s] >= last[0][s] || last[0][s] - now[s] - 1 < 3);
            }
            last[0] = now;
        };
        Pilot.play("level 16 results", 6000, false, () -> Pilot.results());
        // Cleared so the later tests do not run these checks.
        Pilot.watch = null;
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), phases);
        assertTrue("a helper was cut in two", cuts[0] > 0);
        Pilot.dialog(2, "Level complete!");
        Pilot.key(53);
        Pilot.dialog(5, "Well done!", "You finished all 16 levels.");
        Pilot.key(53);
        Pilot.screen(0);
        assertTrue((Boolean) Pilot.get(Pilot.scene, "finalLevelDone"));
        assertFalse("nothing to continue", Pilot.shows("Play").contains("Continue"));
        Pilot.pick(3);
        Pilot.screen(37);
        assertEquals("back to level 1", 1, Pilot.scene.getCurrentLevel());
    }

    /** Rules: a challenge started after a helper level has no helpers. */
    @Test
    public void c_aChallengeAfterLevel16HasNoHelpers() throws Exception {
        level(16);
        assertTrue(PuzzleGame.bossLevel);
        Pilot.quitLevel(37);
        Pilot.key(-7);
        Pilot.screen(0);
        Pilot.pick(4);
        Pilot.screen(1);
        Pilot.pick(0);
        Pilot.screen(28);
        // The challenge follows a level with bossLevel set, so this shows it was reset.
        assertFalse(PuzzleGame.bossLevel);
        Pilot.quitLevel(1);
        Pilot.key(-7);
        Pilot.screen(0);
        Pilot.pick(3);
    }

    /** Rules: with fewer than 3 credits a continue ends the level; key 9 after the unlock makes it free. */
    @Test
    public void d_theContinueCostsThreeCreditsUnlessFree() {
        PuzzleGame pg = Pilot.pg;
        level(2);
        // After the unlock, 0 asks for a continue: with no credits the level ends at once.
        Pilot.play("play", 200, false, () -> pg.dialog == null && pg.inputEnabled && pg.score > 0);
        Pilot.key(48);
        Pilot.dialog(2, "Level complete!");
        assertFalse(PuzzleGame.extraRound);
        // Still 0 because test a spent the credits in this same run.
        assertEquals(0, pg.credits);
        Pilot.key(53);
        Pilot.screen(37);
        level(2);
        Pilot.dialog(1, "Collect every item and reach the exit!");
        Pilot.key(53);
        Pilot.until("play", 200, () -> pg.dialog == null && pg.inputEnabled);
        // 9 asks for a free one: the extra round starts and no credit is taken.
        Pilot.key(57);
        Pilot.dialog(1, "Bonus round! Collect every cell.");
        assertTrue(PuzzleGame.extraPlaying);
        assertEquals(4, PuzzleGame.stage);
        // The free continue leaves credits at 0.
        assertEquals(0, pg.credits);
    }
}
