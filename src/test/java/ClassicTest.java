/*
 * Plays one classic game in JUnit name order on the single DCCoil run that start() opens, so each
 * test begins on the screen the one before it leaves. Pilot runs the frames itself and play()
 * steers the coil; Pilot.toStage and Pilot.watch are static hooks that a test sets and must reset
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 5, classic game: one run of DCCoil, the methods in name order, each going on from where
 * the last one left the game (level 1 played from the first start, then level 2).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicTest {

    @BeforeClass
    public static void start() throws Exception {
        Pilot.start(null);
    }

    @Test
    public void a_firstRunPlaysLevel1ToItsResultsAndUnlocksLevel2() throws Exception {
        PuzzleGame pg = Pilot.pg;
        Pilot.pick(3);
        Pilot.screen(28);
        assertEquals("the first Play starts level 1 at once", 1, PuzzleGame.currentLevel);
        Pilot.dialog(1, "Collect every item and reach the exit!");
        Pilot.key(53);

        // A tap above the head turns the coil, heading right, up.
        Pilot.until("input", 100, () -> pg.inputEnabled && pg.dialog == null);
        // The head's cell maps to pixels in 16-pixel steps from (16, 40), and taking 40 off y puts
        // the tap above the head; for example, head (3, 5) gives a tap at (64, 80). Rotation 2 is
        // heading right and 0 is up.
        CursorPos head = pg.player.getPosition();
        assertEquals(2, pg.player.getRotation());
        Pilot.tap(16 + head.x * 16, 40 + head.y * 16 - 40);
        Pilot.until("turn up", 20, () -> pg.player.getRotation() == 0);

        Pilot.play("first item", 500, false, () -> pg.score > 0);
        // Waits for every floating message to be empty, so the check below finds the score in the
        // game's display rather than in a score popup.
        Pilot.play("its floating score gone", 50, false, () -> Arrays.asList(pg.messages).stream().allMatch(""::equals));
        Pilot.shows(String.valueOf(pg.score));
        // The autopilot heads for stage 2 until toStage is set back to 0, which leaves the choice
        // to the autopilot.
        Pilot.toStage = 2;
        Pilot.play("stage 2", 1000, false, () -> PuzzleGame.stage == 2);
        Pilot.toStage = 0;
        int[] raw = new int[1];
        // Keeps the last score seen before the results begin (nextState 2 or dialog state 2),
        // which is the unmultiplied score: 350 there must become 700 on Normal.
        Pilot.watch = () -> raw[0] = pg.nextState == 2 || PuzzleGame.dialogState == 2 ? raw[0] : pg.score;
        Pilot.play("level 1 results", 4000, false, () -> Pilot.results());
        Pilot.watch = null;
        assertEquals("normal difficulty doubles the score", raw[0] * 2, pg.score);
        Pilot.dialog(2, "Level complete!", "Score", String.valueOf(pg.score), "Best score",
                "Total score", "Normal 2x");
        assertEquals(pg.score, pg.levelBest[0]);
        Pilot.key(53);
        Pilot.screen(37);
        assertEquals(2, Pilot.scene.getMaxLevel());
        assertEquals(2, Pilot.scene.getCurrentLevel());
        // Index 0 is the first-run flag, 3 the max level and 17 the first of the 16 level bests,
        // in Pilot.saved's layout.
        int[] saved = Pilot.saved();
        assertEquals("first run over", 0, saved[0]);
        assertEquals("level 2 unlocked", 2, saved[3]);
        assertEquals("level 1 best", pg.levelBest[0], saved[17]);
    }

    @Test
    public void b_continueFromTheMainMenuPlaysTheUnlockedLevel() throws Exception {
        Pilot.key(-7);
        Pilot.screen(0);
        Pilot.shows("Continue");
        Pilot.pick(2);
        Pilot.screen(28);
        assertEquals(2, PuzzleGame.currentLevel);
        Pilot.dialog(4, "Tip: plan your route before you move.");
        Pilot.key(53);
        // Hint flags start at saved index 5, so 5 + 4 is the fifth flag, set once the hint has
        // been shown.
        assertEquals("a hint is shown once: saved as seen", 1, Pilot.saved()[5 + 4]);
    }

    /** Rules: a rail slides the coil to the next stage, the same row, out of the left edge; and back. */
    @Test
    public void c_railsSlideTheCoilBetweenStages() {
        PuzzleGame pg = Pilot.pg;
        for (int to : new int[] { 2, 1 }) {
            int from = PuzzleGame.stage;
            Pilot.toStage = to;
            // Stops on the first frame of the slide, so the row and the frame count are taken
            // before the coil changes stage.
            Pilot.play("slide to stage " + to, 2000, false, () -> PuzzleGame.transitionTimer > 0);
            int row = pg.player.getPosition().y;
            int frames = Pilot.frames;
            assertFalse("no steering while sliding", pg.inputEnabled);
            assertEquals(to > from ? 5 : 4, pg.player.getState());
            Pilot.until("stage " + to, 60, () -> PuzzleGame.stage == to);
            // A 1500 ms slide at 40 ms per frame is 37.5 frames, checked as 38 with a tolerance of
            // 2.
            assertEquals("1500 ms", 38, Pilot.frames - frames, 2);
            CursorPos head = pg.player.getPosition();
            // Going to a higher stage puts the head in column 0 heading right (2); going back puts
            // it in column 13, the last, heading left (3).
            assertEquals(to > from ? 0 : 13, head.x);
            assertEquals(row, head.y);
            assertEquals(to > from ? 2 : 3, pg.player.getRotation());
            assertEquals(1, pg.player.getState());
        }
        Pilot.toStage = 0;
    }

    @Test
    public void d_pauseRestartsAndTheRetryDialogRetriesAndQuits() throws Exception {
        PuzzleGame pg = Pilot.pg;
        Pilot.play("a score", 1000, false, () -> pg.score > 0 && PuzzleGame.stage == 1);
        // The left softkey pauses (screen 10); row 5 there, then row 0 on screen 13, restarts the
        // level.
        Pilot.key(-6);
        Pilot.screen(10);
        Pilot.pick(5);
        Pilot.screen(13);
        Pilot.pick(0);
        Pilot.screen(28);
        assertEquals(0, pg.score);
        assertEquals(1, PuzzleGame.stage);
        assertEquals(pg.blocks[0].startPos[0], pg.player.getPosition().x);
        assertEquals(pg.blocks[0].startPos[1], pg.player.getPosition().y);
        Pilot.dialog(1, "Collect every item and reach the exit!");

        // Crashing until no life is left: the game-over hint once, then the retry dialog.
        Pilot.play("a longer coil", 1000, false, () -> pg.player.getLength() > 3);
        Pilot.play("game-over hint", 6000, true, () -> PuzzleGame.dialogState == 4 && pg.tutorialIndex == 11);
        Pilot.dialog(4, "The coil cannot move any more.");
        Pilot.key(53);
        Pilot.dialog(3, "The coil is stuck!", "Try again?", "Retry", "Menu");
        // The left softkey answers Retry: the level restarts with 4 lives and no score.
        Pilot.key(-6);
        Pilot.dialog(1, "Collect every item and reach the exit!");
        assertEquals(4, pg.player.getLives());
        assertEquals(0, pg.score);
        Pilot.play("a longer coil", 1000, false, () -> pg.player.getLength() > 3);
        // Stopping on state 3 or 4 keeps play() from answering a hint, so dialog(3) fails if the
        // game-over hint shows a second time.
        Pilot.play("retry dialog", 6000, true, () -> PuzzleGame.dialogState == 3 || PuzzleGame.dialogState == 4);
        Pilot.dialog(3, "The coil is stuck!");
        Pilot.key(-7);
        Pilot.screen(37);
    }

    /** Rules: a locked level starts neither by 5 nor by softkey; taps hit the arrows and the play button where drawn. */
    @Test
    public void e_theLevelSelectStartsAnUnlockedLevelOnly() throws Exception {
        assertEquals(2, Pilot.scene.getCurrentLevel());
        // On the 240x320 screen the arrows are drawn 140 to 180 high, the play button 214 to 242.
        Pilot.tap(216, 176);
        // The tap at x 216 lands in the arrow band and moves the selection from level 2 to level
        // 3.
        assertEquals(3, Pilot.scene.getCurrentLevel());
        // 5 on locked level 3 must not start it, and 52 (left) moves back to level 2.
        Pilot.key(53);
        Pilot.key(52);
        // Right and the left softkey in one frame: the softkey still offers Select, as for level 2.
        Pilot.cv.keyPressed(54);
        Pilot.cv.keyPressed(-6);
        Pilot.step();
        Pilot.cv.keyReleased(54);
        Pilot.cv.keyReleased(-6);
        // Forty frames give a wrongly started level time to open before the screen is checked.
        for (int i = 0; i < 40; i++) {
            Pilot.step();
        }
        assertEquals("level 3 is locked", 37, Pilot.cv.cur);
        Pilot.key(52);
        Pilot.key(53);
        Pilot.screen(28);
        Pilot.quitLevel(37);
        Pilot.tap(120, 217);
        Pilot.screen(28);
        assertEquals(2, PuzzleGame.currentLevel);
        Pilot.quitLevel(37);
    }

    @Test
    public void f_classicRecordsShowTheLevelScore() throws Exception {
        Pilot.key(-7);
        Pilot.screen(0);
        Pilot.pick(9);
        Pilot.screen(5);
        Pilot.pick(0);
        Pilot.screen(22);
        Pilot.shows("Classic records", String.valueOf(Pilot.pg.levelBest[0]));
    }
}
