import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * DCCoil started by Emulator, whose frame thread is stopped once the main menu shows: the test
 * then runs AppCanvas's frames itself, 40 ms of game time each, so a level plays in seconds.
 * Keys and taps still go through the canvas's input queue as a user's do. The autopilot steers
 * the coil with keys toward what the level needs next, read from the game objects.
 */
final class Pilot {

    static AppCanvas cv;
    static GameScene scene;
    static PuzzleGame pg;
    /** Frames run so far. */
    static int frames;
    /** Stage the autopilot heads for (0: its own choice). */
    static int toStage;
    /** Run after every frame (a test's watch on the game), or null. */
    static Runnable watch;
    private static boolean bonusLeft;
    private static boolean[] helperCells;

    /**
     * The board is 14 cells wide and 16 high; a cell index is y * 14 + x.
     */
    private static final int W = 14, H = 16;
    /**
     * The key for each heading, indexed by it: 0 up (2), 1 down (8), 2 right (6), 3 left (4). d ^
     * 1 is the opposite heading.
     */
    private static final int[] KEYS = { 50, 56, 54, 52 };
    private static Method frame, paint;
    private static int lastState, lastFrame, lost;
    /**
     * A fixed seed, so every run makes the same random turns.
     */
    private static final Random RANDOM = new Random(1);

    /** Starts DCCoil with jad (or none), English, sound off, and takes over its frames at the main menu. */
    static void start(String jad) throws Exception {
        Emulator.start(jad);
        Emulator.toMainMenu(0, 1);
        cv = AppCanvas.instance;
        Field running = AppCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        // The loop is stopped and its thread joined before the test runs any frame of its own.
        // Only then is running set back.
        running.set(cv, false);
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().equals("AppCanvas") && e.getMethodName().equals("run")) {
                    t.getKey().join(10000);
                }
            }
        }
        running.set(cv, true);
        scene = (GameScene) get(cv, "scene");
        pg = (PuzzleGame) get(scene, "game");
        frame = AppCanvas.class.getDeclaredMethod("frame", int.class);
        paint = AppCanvas.class.getDeclaredMethod("paintNow");
        frame.setAccessible(true);
        paint.setAccessible(true);
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** One frame, painted every second frame; fails on any error of the program. */
    static void step() {
        try {
            // 40 ms of game time per frame, however long the call takes.
            frame.invoke(cv, 40);
            if (watch != null) {
                watch.run();
            }
            // Painting every second frame still brings out paint errors while halving the
            // painting.
            if (++frames % 2 == 0) {
                paint.invoke(cv);
            }
        } catch (InvocationTargetException e) {
            // Exceptions of the game come wrapped out of invoke; the cause is reported with the
            // game's state.
            throw new AssertionError("frame " + frames + ": " + status(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        Emulator.check();
    }

    static void until(String what, int max, BooleanSupplier done) {
        // done is checked before each frame, so no frame runs if it already holds. After max
        // frames the test fails.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == max) {
                fail(what + " not reached in " + max + " frames: " + status());
            }
            step();
        }
    }

    static void screen(int id) {
        until("screen " + id, 400, () -> cv.cur == id);
    }

    /** Presses and releases key k (a softkey, -6 left or -7 right, once the screen shows it). */
    static void key(int k) {
        // The right softkey needs two softkeys on screen, the left one needs one.
        until("softkey " + k, 100, () -> k > -6 || Platform.softkeyCount > -6 - k);
        cv.keyPressed(k);
        step();
        cv.keyReleased(k);
        step();
    }

    static void tap(int x, int y) {
        cv.pointerPressed(x, y);
        step();
        cv.pointerReleased(x, y);
        step();
    }

    /** Moves the current menu's selection to row (its row number in AppCanvas.ROWS) and chooses it. */
    static void pick(int row) throws Exception {
        Menu m = (Menu) get(cv, "menu");
        // Walks toward row with 8 (down) or 2 (up), at most 20 keys.
        for (int i = 0; i < 20 && m.selectedIndex != row; i++) {
            key(m.selectedIndex < row ? 56 : 50);
        }
        assertEquals("menu row", row, m.selectedIndex);
        key(53);
    }

    /** What the screen shows now (its strings), checked to hold all of texts. */
    static String shows(String... texts) {
        String s = Emulator.shown();
        for (String t : texts) {
            assertTrue("'" + t + "' shown on " + cv.cur + ": " + s, s.contains(t));
        }
        return s;
    }

    /** Waits for the fully opened dialog of state (1 message, 2 results, 3 retry, 4 hint, 5 end). */
    static String dialog(int state, String... texts) {
        until("dialog " + state, 2000, () -> cv.cur == 28 && PuzzleGame.dialogState == state && pg.dialog != null
                && pg.dialogProgress == 1000);
        return shows(texts);
    }

    /** Pauses the level and quits it, to screen to. */
    static void quitLevel(int to) throws Exception {
        key(-6);
        screen(10);
        pick(7);
        screen(12);
        pick(0);
        screen(to);
    }

    /** The results dialog is up. */
    static boolean results() {
        return PuzzleGame.dialogState == 2 && pg.dialog != null;
    }

    /** The saved progress: first run, game done, difficulty, max level, level, 12 hint flags, 16 level bests, 4 challenge bests, total. */
    static int[] saved() throws Exception {
        Record r = Platform.loadRecord("gamedata");
        int[] v = new int[38];
        v[0] = r.readBoolean() ? 1 : 0;
        v[1] = r.readBoolean() ? 1 : 0;
        for (int i = 2; i < 38; i++) {
            // Hint flags, indices 5 to 16, are bytes and the rest ints, read in the order they are
            // stored.
            v[i] = i >= 5 && i < 17 ? r.readByte() : r.readInt();
        }
        return v;
    }

    /** The game's state for failure messages, with the current stage as the map files draw it ('@' the coil). */
    static String status() {
        StringBuilder s = new StringBuilder("screen " + cv.cur + " dialog " + PuzzleGame.dialogState + "/" + pg.nextState
                + " level " + PuzzleGame.currentLevel + " stage " + PuzzleGame.stage + " phase " + PuzzleGame.bossPhase
                + " cleared " + PuzzleGame.allCleared + " credits " + pg.credits + " score " + pg.score);
        if (pg.player != null && pg.field != null) {
            CursorPos p = pg.player.getPosition();
            s.append(" coil ").append(p.x).append(',').append(p.y).append(" heading ").append(pg.player.getRotation())
                    .append(" state ").append(pg.player.getState()).append('/').append(pg.player.getSubState())
                    .append(" length ").append(pg.player.getLength()).append(" lives ").append(pg.player.getLives());
            char[] map = new char[W * H];
            for (int c = 0; c < W * H; c++) {
                map[c] = ".#o*cbxphw=O^GsE@ek".charAt(pg.field.getCell(PuzzleGame.stage - 1, c % W, c / W));
            }
            for (int i = 0; i < pg.player.getSegmentCount(); i++) {
                CursorPos c = pg.player.getCellAt(i);
                // Segments with x below 0 are off the board and not drawn.
                if (c.x >= 0) {
                    map[c.y * W + c.x] = '@';
                }
            }
            for (int y = 0; y < H; y++) {
                s.append('\n').append(map, y * W, W);
            }
        }
        return s.toString();
    }

    /**
     * Plays until done: answers messages and hints with 5 and steers the coil, toward the level's
     * next need or, with crash, straight on into whatever stops it (steered again once stopped).
     */
    static void play(String what, int max, boolean crash, BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == max) {
                fail(what + " not reached in " + max + " frames: " + status());
            }
            // 5 is pressed only on a fully opened message (1) or hint (4) with no state change
            // pending.
            if (cv.cur == 28 && pg.nextState == -1 && pg.dialog != null && pg.dialogProgress == 1000
                    && (PuzzleGame.dialogState == 1 || PuzzleGame.dialogState == 4)) {
                key(53);
            } else if (cv.cur == 28 && pg.nextState == -1 && pg.dialog == null && pg.inputEnabled
                    && pg.player.getState() == 1) {
                steer(crash || PuzzleGame.stage == 4 && !PuzzleGame.allCleared && !has(3, 4));
            }
            step();
        }
    }

    private static void steer(boolean crash) {
        Player b = pg.player;
        CursorPos p = b.getPosition();
        int dir = b.getRotation();
        // Head cell and heading as one number: cell * 4 + heading.
        int state = (p.y * W + p.x) * 4 + dir;
        // Same cell and heading within 12 frames (480 ms): the last key may not have taken effect
        // yet, so nothing is pressed.
        if (state == lastState && frames - lastFrame < 12) {
            return;
        }
        // Still unchanged after 12 frames means the coil has stopped.
        boolean stopped = state == lastState;
        lastState = state;
        lastFrame = frames;
        int s = PuzzleGame.stage - 1;
        boolean[] body = new boolean[W * H];
        // From segment 1 on: the head's own cell is not in the way.
        for (int i = 1; i < b.getSegmentCount(); i++) {
            CursorPos c = b.getCellAt(i);
            if (c.x >= 0) {
                body[c.y * W + c.x] = true;
            }
        }
        helperCells = new boolean[W * H];
        // Cells of active pieces count only on the boss stage of a boss level.
        for (int i = 0; PuzzleGame.bossLevel && PuzzleGame.stage == PuzzleGame.bossStage && i < pg.pieces.length; i++) {
            for (int k = 0; pg.pieces[i].isActive() && k < pg.pieces[i].getData().length; k++) {
                helperCells[Math.max(0, pg.pieces[i].getData()[k])] = true;
            }
        }
        int want = wanted();
        int ahead = next(p.y * W + p.x, dir);
        if (stopped && ahead >= 0) {
            body[ahead] = true; // whatever stopped the coil is in the way
        }
        // When crashing, the coil goes straight on until stopped, then takes the roomiest free
        // heading.
        int d = crash ? (stopped ? roomiest(s, p, dir, body, want) : dir) : route(s, p, dir, body, want);
        if (d < 0) {
            // With no free heading, it turns back if stopped and otherwise keeps on.
            d = stopped ? dir ^ 1 : dir;
        }
        // Only a change of heading costs a key press, which takes two frames.
        if (d != dir) {
            key(KEYS[d]);
        }
    }

    /** The stage to reach: the bonus cells' or the exit's once the level is cleared, the helpers' in a fight, else one with items. */
    private static int wanted() {
        int st = PuzzleGame.stage;
        // Bonus cells are looked for on stages 1 to 3 only.
        bonusLeft = st < 4 && (has(0, 5) || has(1, 5) || has(2, 5));
        if (st == 4 || toStage > 0) {
            return st == 4 ? 4 : toStage;
        }
        boolean done = PuzzleGame.allCleared;
        if (PuzzleGame.bossLevel && PuzzleGame.bossPhase < 6 && !done) {
            return PuzzleGame.bossStage;
        }
        for (int k = 0; k < 3; k++) {
            // Stages by distance from the current one: k 0 gives st, k 1 gives st - 1 and st + 1,
            // k 2 gives st - 2 and st + 2. From stage 2 that is 2, 1, 3, then 0 and 4, which are
            // out of range.
            for (int n = st - k; n <= st + k; n += Math.max(1, 2 * k)) {
                int i = n - 1;
                // Bonus cells (5) come first while any are left. Once the level is cleared, code
                // 17; before that, codes 2, 3 or 14.
                if (n >= 1 && n <= 3 && (bonusLeft && has(i, 5) || !bonusLeft && done && has(i, 17)
                        || !done && (has(i, 2) || has(i, 3) || has(i, 14)))) {
                    return n;
                }
            }
        }
        return st;
    }

    private static boolean has(int s, int code) {
        for (int c = 0; c < W * H; c++) {
            if (pg.field.getCell(s, c % W, c / W) == code) {
                return true;
            }
        }
        return false;
    }

    private static boolean goal(int s, int c, int want) {
        int code = pg.field.getCell(s, c % W, c / W);
        // For another stage, the goal is a code-10 cell in the edge column on its side: the last
        // column for a higher stage, the first for a lower one.
        if (want > s + 1) {
            return code == 10 && c % W == W - 1;
        }
        if (want < s + 1) {
            return code == 10 && c % W == 0;
        }
        if (PuzzleGame.allCleared) {
            return code == (bonusLeft ? 5 : 17);
        }
        if (s == 3 || PuzzleGame.gameMode == 2) {
            return code == (s == 3 ? 4 : 2);
        }
        if (PuzzleGame.bossLevel && PuzzleGame.bossPhase == 5 && s + 1 == PuzzleGame.bossStage) {
            for (Helper h : pg.pieces) {
                int[] d = h.getData();
                // a cut close to the head leaves a tail long enough for a new helper
                int end = d.length < 5 ? d.length : d.length - 3;
                for (int k = 1; h.isActive() && (h.getState() == 3 || h.getState() == 5) && k < end; k++) {
                    // Cells equal to d[0] are never goals.
                    if (d[k] == c && d[k] != d[0]) {
                        return true;
                    }
                }
            }
        }
        return code == 2 || code == 3 || code == 14 || code == 5; // chain pieces do not count toward the goal
    }

    private static boolean free(int s, int c, int d, int want, boolean[] body) {
        int code = pg.field.getCell(s, c % W, c / W);
        if (helperCells[c] && !goal(s, c, want)) {
            return false;
        }
        if (code == 10) {
            // Code 10 is passable only heading toward the wanted stage; on the wanted stage itself
            // the heading is -1, which never matches.
            return d == (want > s + 1 ? 2 : want < s + 1 ? 3 : -1);
        }
        return !body[c] && (code == 0 || code == 2 || code == 3 || code == 4 || code == 5 || code == 6
                || code == 12 || code == 14 || code == 17 && !bonusLeft || code == 18);
    }

    private static int next(int c, int d) {
        int x = c % W + (d == 2 ? 1 : d == 3 ? -1 : 0);
        int y = c / W + (d == 1 ? 1 : d == 0 ? -1 : 0);
        // -1 means the cell is off the board.
        return x < 0 || y < 0 || x >= W || y >= H ? -1 : y * W + x;
    }

    /** First heading of the shortest way (no turning back) to a goal cell, if it leaves room; else the roomiest. */
    private static int route(int s, CursorPos p, int dir, boolean[] body, int want) {
        // Breadth-first search over cell and heading, 14 * 16 * 4 = 896 states; -2 marks unseen,
        // -1 the start.
        int[] from = new int[W * H * 4];
        Arrays.fill(from, -2);
        int[] queue = new int[W * H * 4];
        int head = 0, tail = 0, start = (p.y * W + p.x) * 4 + dir;
        from[start] = -1;
        queue[tail++] = start;
        while (head < tail) {
            int st = queue[head++];
            for (int d = 0; d < 4; d++) {
                int c = next(st / 4, d);
                // No turning back: d ^ 1 is the reverse of the state's heading.
                if ((d ^ 1) == st % 4 || c < 0 || !free(s, c, d, want, body) || from[c * 4 + d] != -2) {
                    continue;
                }
                from[c * 4 + d] = st;
                queue[tail++] = c * 4 + d;
                if (goal(s, c, want)) {
                    int first = c * 4 + d;
                    // Walks back along from to the step right after the start.
                    while (from[first] != start) {
                        first = from[first];
                    }
                    // The head's cell counts as body, so the room beyond the first step is not
                    // counted through it.
                    body[p.y * W + p.x] = true;
                    int code = pg.field.getCell(s, c % W, c / W);
                    // The first step must open more cells than the coil's segments plus 2, or the
                    // coil may be trapped; goal codes 17 and 10 skip this check.
                    boolean roomy = code == 17 || code == 10 || area(s, first / 4, body, want) > pg.player.getSegmentCount() + 2;
                    // A way was found, so the count of calls without one starts again.
                    lost = 0;
                    return roomy ? first % 4 : roomiest(s, p, dir, body, want);
                }
            }
        }
        int d = RANDOM.nextInt(4);
        int c = next(p.y * W + p.x, d);
        body[p.y * W + p.x] = true;
        // After more than 40 calls without a way, take a random heading if it is not backward, is
        // free, and opens more cells than the coil has segments.
        if (++lost > 40 && (d ^ 1) != dir && c >= 0 && free(s, c, d, want, body)
                && area(s, c, body, want) > pg.player.getSegmentCount()) {
            return d; // no way for long: the coil goes round in circles, a random turn lets it clear the way
        }
        return roomiest(s, p, dir, body, want);
    }

    /** The heading (no turning back) whose next cell opens the most room, -1 if none is free. */
    private static int roomiest(int s, CursorPos p, int dir, boolean[] body, int want) {
        int best = -1, most = 0;
        body[p.y * W + p.x] = true;
        for (int i = 0; i < 4; i++) {
            // Headings are tried from the current one on; on a tie, the first one tried is kept.
            int d = (dir + i) % 4;
            int c = next(p.y * W + p.x, d);
            if ((d ^ 1) != dir && c >= 0 && free(s, c, d, want, body)) {
                int a = area(s, c, body, want);
                if (a > most) {
                    most = a;
                    best = d;
                }
            }
        }
        return best;
    }

    private static int area(int s, int c, boolean[] body, int want) {
        // Cloned, so the caller's body stays as it is. The start cell counts even if it is not
        // free.
        boolean[] seen = body.clone();
        // Each cell enters the queue at most once, so W * H slots are enough.
        int[] queue = new int[W * H];
        int n = 0, head = 0;
        queue[n++] = c;
        seen[c] = true;
        while (head < n) {
            int at = queue[head++];
            for (int d = 0; d < 4; d++) {
                int o = next(at, d);
                if (o >= 0 && !seen[o] && free(s, o, d, want, body)) {
                    seen[o] = true;
                    queue[n++] = o;
                }
            }
        }
        return n;
    }
}
