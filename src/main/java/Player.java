/**
 * The coil on the grid. Its head moves one cell per step in its heading, the body follows and
 * grows to the coil's length. The cells the head enters give the events that PuzzleGame and
 * GameScene handle; the coil also falls through holes, slides along rails to the next or previous
 * stage, crashes, loses lives and sheds its body in the bonus round.
 */
public final class Player {

    // One-shot flags of a frame
    private static final int CRASHED = 1;
    private static final int TRIGGERING = 2;
    private static final int PUSHING = 4;
    private static final int BREAKING = 8;
    private static final int REFILL = 16;
    private static final int SWITCHING = 32;

    /** Length of a new coil */
    private static final int START_LENGTH = 3;

    /** A crash of a coil longer than this is checked one cell further back */
    private static final int LIMIT = 10;

    /** Milliseconds per cell for difficulty 0 to 3 */
    private static final int[] SPEEDS = {200, 170, 140, 120};

    /** Starting lives for difficulty 0 to 3 */
    private static final int[] LIVES = {5, 4, 3, 3};

    private int columns;
    private int rows;

    /** Copy of the current stage, row-major */
    private int[] cells;

    private int startX;
    private int startY;
    private int startDir;

    /** Body cells, index 0 = head */
    private int[] bodyX;
    private int[] bodyY;

    /** Length of the coil */
    private int length;

    /** Segments laid on the grid */
    private int shown;

    /** Cells advanced since the coil appeared on this stage */
    private int steps;

    /** Segments swallowed during the current fall */
    private int cleared;

    private int heading;
    private int pendingDir = -1;
    private int facing = 2;

    private int prevX;
    private int prevY;
    private int prevDir;

    private int speed = SPEEDS[0];
    private int moveTimer;

    private int state;
    private int subState;
    private int mode;
    private int[] rail;

    private boolean idle;
    private boolean active;
    private boolean visible;
    private boolean flipped;
    private boolean dropping;
    private boolean pushTried;

    /** Flags raised by the last step, published by update() */
    private int pendingFlags;
    private int pendingEvent = -1;
    private int flags;

    private int selectedHelper = -1;
    private int pendingHelper = -1;

    private int chain;
    private int bonus;

    private int lives;
    private int difficulty;

    private int protectTimer;
    private int graceTimer;
    private int shakeTimer;

    private boolean[] helperActive;
    private int[][] helperCells;

    /** Kind of hole of the current fall */
    private boolean onWarp;
    private boolean onTarget;

    private final CursorPos headPos = new CursorPos();
    private final CursorPos prevPos = new CursorPos();

    /**
     * Creates a coil for a grid of columns x rows cells of cellW x cellH pixels.
     */
    public Player(int columns, int rows, int cellW, int cellH) {
        this.columns = columns;
        this.rows = rows;
        cells = new int[columns * rows];
        // The body can never be longer than the number of cells in the grid; step stops growing at
        // this size.
        bodyX = new int[columns * rows];
        bodyY = new int[columns * rows];
        setDifficulty(0);
    }

    /** Sets speed and starting lives from the difficulty 0 to 3 */
    public void setDifficulty(int d) {
        difficulty = d;
        // Lives are only taken from LIVES in reset, so a change of difficulty reaches the lives at
        // the next reset.
        speed = SPEEDS[d];
    }

    /** Stores the start cell and heading used by the next reset() */
    public void setStart(byte x, byte y, byte dir) {
        startX = x;
        startY = y;
        startDir = dir;
    }

    /** Puts the coil back on its start cell, with full lives, ready to play */
    public void reset() {
        // The heading is set before layHead, which copies it into prevDir.
        heading = startDir;
        // facing only holds a horizontal heading: any start other than left faces right.
        facing = startDir == 3 ? 3 : 2;
        pendingDir = -1;
        length = START_LENGTH;
        layHead(startX, startY);
        cleared = 0;
        state = 1;
        subState = 0;
        mode = 0;
        rail = null;
        idle = false;
        active = true;
        flipped = true;
        dropping = false;
        flags = 0;
        pendingFlags = 0;
        pendingEvent = -1;
        selectedHelper = -1;
        pendingHelper = -1;
        chain = 0;
        bonus = 0;
        lives = LIVES[difficulty];
        protectTimer = 0;
        shakeTimer = 0;
        moveTimer = 0;
    }

    /** Lays the head alone on (x, y): the rest of the body comes out one segment per step */
    private void layHead(int x, int y) {
        bodyX[0] = x;
        bodyY[0] = y;
        shown = 1;
        steps = 0;
        prevX = x;
        prevY = y;
        prevDir = heading;
        pushTried = false;
        // 300 ms of grace in which a crash does not count.
        graceTimer = 300;
    }

    /** Writes one cell of the copy of the current stage */
    public void setCell(int x, int y, int v) {
        cells[y * columns + x] = v;
    }

    /** Lays the coil on the cells just copied at load */
    public void prepare() {
        layHead(bodyX[0], bodyY[0]);
    }

    /** Drops the arrays */
    public void release() {
        cells = null;
        bodyX = null;
        bodyY = null;
        helperActive = null;
        helperCells = null;
    }

    /** Sets the flag that tells whether the coil is drawn */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // ---- steering and movement ----

    /** Asks the coil to turn to dir (0 up, 1 down, 2 right, 3 left) at its next step */
    public void turn(int dir) {
        // Turning back is refused while there is a body behind the head; a coil of one segment may
        // turn freely.
        if (dir != opposite(heading) || shown <= 1) {
            pendingDir = dir;
            idle = false;
        } else if (idle) {
            // A stopped coil that is steered backwards turns around instead. shown is at least 2
            // here, which reverse needs.
            reverse();
        }
        // A turn back while moving is ignored.
    }

    /** A stopped coil backs out of a dead end: its tail becomes its head */
    private void reverse() {
        // Swaps both ends of the segments on the grid, so the old tail becomes the head.
        for (int i = 0, j = shown - 1; i < j; i++, j--) {
            int t = bodyX[i];
            bodyX[i] = bodyX[j];
            bodyX[j] = t;
            t = bodyY[i];
            bodyY[i] = bodyY[j];
            bodyY[j] = t;
        }
        int ddx = bodyX[0] - bodyX[1];
        int ddy = bodyY[0] - bodyY[1];
        // The new heading points from the neck to the head: ddy > 0 is down (1) and ddy < 0 is up
        // (0).
        heading = ddx > 0 ? 2 : ddx < 0 ? 3 : ddy > 0 ? 1 : 0;
        if (heading == 2 || heading == 3) {
            facing = heading;
        }
        pendingDir = -1;
        idle = false;
    }

    private static int opposite(int dir) {
        switch (dir) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            default:
                return 2;
        }
    }

    /**
     * Advances the move timer and steps the head one cell when its time has come.
     *
     * @param dropReady true in the bonus round before the first crash: the coil then grows by one
     *            segment per step
     * @return true when the coil moved
     */
    public boolean step(boolean dropReady, int dt) {
        if (!canMove()) {
            return false;
        }
        moveTimer += dt;
        if (moveTimer < speed) {
            return false;
        }
        // The part of the timer past one step is carried over, but more than a whole cell time is
        // dropped, so a long frame gives only one step. With speed 200: dt 300 carries 100, while
        // dt 450 leaves 250 and resets to 0.
        moveTimer -= speed;
        if (moveTimer > speed) {
            moveTimer = 0;
        }
        // A turn only takes effect at the moment of a step, never between steps.
        if (pendingDir != -1) {
            heading = pendingDir;
            pendingDir = -1;
            if (heading == 2 || heading == 3) {
                facing = heading;
            }
        }
        // Growth stops at the array size.
        if (dropReady && length < bodyX.length) {
            length++;
        }
        int x = bodyX[0] + dx(heading);
        int y = bodyY[0] + dy(heading);
        int code = cellAt(x, y);
        // The timer has already been used up, so the coil waits a full cell time before trying
        // again.
        if (code == LevelMap.BREAKABLE) {
            // The head stays; the map breaks the blocks around it and the next step goes on.
            pendingFlags |= BREAKING;
            pendingEvent = 14;
            return false;
        }
        // pushTried is cleared by a move or a crash, so each new block gets one push attempt.
        if (code == LevelMap.PUSHABLE && !pushTried) {
            // The map pushes the block; if it is still there at the next step, the coil crashes.
            pushTried = true;
            pendingFlags |= PUSHING;
            return false;
        }
        // A cell outside the grid reads as WALL in cellAt, so the edges stop the coil.
        if (!isPassable(code) || hitsBody(x, y)) {
            crash();
            return false;
        }
        pushTried = false;
        prevX = bodyX[0];
        prevY = bodyY[0];
        prevDir = heading;
        // While the coil grows, the tail keeps its cell and the body reaches one slot further;
        // otherwise the tail slot is overwritten. With shown 3 and length 5, slots 3 to 1 shift
        // and shown becomes 4.
        int last = shown < length && shown < bodyX.length ? shown : shown - 1;
        for (int i = last; i > 0; i--) {
            bodyX[i] = bodyX[i - 1];
            bodyY[i] = bodyY[i - 1];
        }
        bodyX[0] = x;
        bodyY[0] = y;
        if (last == shown) {
            shown++;
        }
        steps++;
        enter(code, x, y);
        return true;
    }

    private boolean canMove() {
        return cells != null && active && !idle
                && (state == 1 || state == 2 || state == 3 && subState == 2);
    }

    /** The head is stopped by an obstacle: the coil stays until it is steered again */
    private void crash() {
        pendingFlags |= CRASHED;
        pushTried = false;
        idle = true;
        chain = 0;
        shakeTimer = 300;
    }

    /** Records the event of the cell the head has just entered */
    private void enter(int code, int x, int y) {
        // Only the code of the cell entered counts. A switch raises a flag but no event, and a
        // rail only gives an event when it runs to the edge.
        switch (code) {
            case LevelMap.ITEM:
            case LevelMap.BIG_ITEM:
                pendingEvent = 5;
                break;
            case LevelMap.SPECIAL:
                pendingFlags |= REFILL;
                pendingEvent = 5;
                break;
            case LevelMap.CHAIN:
                chain++;
                pendingEvent = 6;
                break;
            case LevelMap.BONUS:
                pendingEvent = 16;
                break;
            case LevelMap.HOLE:
            case LevelMap.WARP:
            case LevelMap.TARGET:
                pendingEvent = 15;
                break;
            case LevelMap.RAIL:
                // A rail carries the coil only toward the grid edge it runs to.
                if (railToEdge(x, y)) {
                    pendingEvent = 11;
                }
                break;
            case LevelMap.SWITCH:
                pendingFlags |= TRIGGERING;
                break;
            case LevelMap.KEY:
                pendingEvent = 7;
                break;
            case LevelMap.OPEN_EXIT:
                pendingEvent = 12;
                break;
            default:
                break;
        }
        if (helperCells != null) {
            int cell = y * columns + x;
            for (int i = 0; i < helperCells.length; i++) {
                if (helperActive[i] && helperCells[i] != null) {
                    int[] body = helperCells[i];
                    for (int k = 0; k < body.length; k++) {
                        // When several helpers cover the cell, the highest index wins.
                        if (body[k] == cell) {
                            pendingHelper = i;
                        }
                    }
                }
            }
        }
    }

    /** The rail run from (x, y) in the heading reaches the grid edge */
    private boolean railToEdge(int x, int y) {
        if (heading != 2 && heading != 3) {
            return false;
        }
        // Follows the rail cells in the heading; the result is true only if the run leaves the
        // grid before it meets a cell that is not a rail.
        while (x >= 0 && x < columns && cells[y * columns + x] == LevelMap.RAIL) {
            x += dx(heading);
        }
        return x < 0 || x >= columns;
    }

    private static boolean isPassable(int code) {
        switch (code) {
            case LevelMap.FLOOR:
            case LevelMap.ITEM:
            case LevelMap.BIG_ITEM:
            case LevelMap.CHAIN:
            case LevelMap.BONUS:
            case LevelMap.HOLE:
            case LevelMap.WARP:
            case LevelMap.RAIL:
            case LevelMap.TARGET:
            case LevelMap.SWITCH:
            case LevelMap.SPECIAL:
            case LevelMap.OPEN_EXIT:
            case LevelMap.KEY:
                return true;
            default:
                return false;
        }
    }

    private boolean hitsBody(int x, int y) {
        // The tail leaves its cell in this step unless the coil grows.
        int n = shown < length ? shown : shown - 1;
        for (int i = 0; i < n; i++) {
            if (bodyX[i] == x && bodyY[i] == y) {
                return true;
            }
        }
        return false;
    }

    private int cellAt(int x, int y) {
        if (x < 0 || y < 0 || x >= columns || y >= rows) {
            return LevelMap.WALL;
        }
        return cells[y * columns + x];
    }

    private static int dx(int dir) {
        return dir == 2 ? 1 : dir == 3 ? -1 : 0;
    }

    private static int dy(int dir) {
        return dir == 1 ? 1 : dir == 0 ? -1 : 0;
    }

    /**
     * Runs the timers and reports what the last step did.
     *
     * @param helpers the helpers on the helper stage, or null
     * @return the event code of this frame, -1 for none
     */
    public int update(Helper[] helpers, LevelMap map, int dt) {
        if (shakeTimer > 0) {
            shakeTimer -= dt;
        }
        if (protectTimer > 0) {
            protectTimer -= dt;
        }
        if (graceTimer > 0) {
            graceTimer -= dt;
            if (graceTimer < 0) {
                graceTimer = 0;
            }
        }
        // The flags of every step since the last update are published once and then cleared.
        // hasCrashed and the other flag readers report this frame only.
        flags = pendingFlags;
        pendingFlags = 0;
        int event = pendingEvent;
        pendingEvent = -1;
        int helper = pendingHelper;
        pendingHelper = -1;
        // The pending values are consumed before this return, so events raised in states 0, 4 and
        // 5 are lost rather than delivered later.
        if (state == 0 || state == 4 || state == 5) {
            return -1;
        }
        // A helper contact is only reported in a frame with no other event; otherwise it is
        // dropped.
        if (helpers != null && helper != -1 && event == -1) {
            selectedHelper = helper;
            flags |= SWITCHING;
            return 18;
        }
        return event;
    }

    /** Copies the current stage again after the map changed under the coil */
    public void sync(LevelMap map) {
        // Stages count from 1 and map layers from 0.
        int layer = PuzzleGame.stage - 1;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                cells[y * columns + x] = map.getCell(layer, x, y);
            }
        }
    }

    /** As sync(LevelMap), and takes the helpers' bodies again */
    public void updateWithHelpers(LevelMap map, Helper[] helpers) {
        sync(map);
        for (int i = 0; i < helpers.length; i++) {
            updateHelper(i, helpers[i]);
        }
    }

    // ---- readings ----

    /** Head x, y and heading; the object is reused */
    public CursorPos getPosition() {
        // The same object is returned on every call, so it is overwritten by the next one.
        headPos.x = bodyX[0];
        headPos.y = bodyY[0];
        headPos.direction = heading;
        return headPos;
    }

    /** The cell the head left at its last move, with that move's direction */
    public CursorPos getPreviousPosition() {
        prevPos.x = prevX;
        prevPos.y = prevY;
        prevPos.direction = prevDir;
        return prevPos;
    }

    /** A copy of segment i (0 = head); x = y = -1 when the segment is not on the grid */
    public CursorPos getCellAt(int i) {
        // A new object on every call, unlike getPosition.
        CursorPos c = new CursorPos();
        if (i >= 0 && i < shown) {
            c.x = bodyX[i];
            c.y = bodyY[i];
        } else {
            c.x = -1;
            c.y = -1;
        }
        c.direction = heading;
        return c;
    }

    /** The head as a cell index y * columns + x */
    public int getHeadCell() {
        // For example, with 10 columns the head at (3, 2) is cell 23.
        return bodyY[0] * columns + bodyX[0];
    }

    /** Current heading 0 to 3 */
    public int getRotation() {
        return heading;
    }

    /** Last horizontal heading, 2 or 3 */
    public int getFacing() {
        return facing;
    }

    /** Milliseconds per cell */
    public int getSpeed() {
        return speed;
    }

    /** Length of the coil */
    public int getLength() {
        return length;
    }

    public void setLength(int n) {
        length = n;
    }

    /** Adds n collected cells to the length */
    public void addCollected(int n) {
        length += n;
    }

    /** Segments laid on the grid */
    public int getSegmentCount() {
        return shown;
    }

    /** Sets the shown segments and the length (end of the bonus-round shedding) */
    public void setSegmentCount(int n) {
        shown = n;
        length = n;
    }

    /** Segments swallowed during the current fall */
    public int getClearedCount() {
        return cleared;
    }

    /** Cells advanced since the coil appeared on this stage */
    public int getSteps() {
        return steps;
    }

    public int getLimit() {
        return LIMIT;
    }

    // ---- states ----

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getAction() {
        return state;
    }

    public int getSubState() {
        return subState;
    }

    /** Play variant: 0 normal level, 1 bonus round */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Falling, sliding or halted */
    public boolean isBusy() {
        // Any state other than 1 and 2 counts as busy.
        return state != 1 && state != 2;
    }

    public boolean isJumping() {
        return false;
    }

    /** A short grace time after the coil (re)appeared: crashes do not count */
    public int getDelay() {
        return graceTimer;
    }

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Drops the pending turn and restarts the move timer */
    public void stop() {
        pendingDir = -1;
        moveTimer = 0;
    }

    public void clearTurn() {
        pendingDir = -1;
    }

    public void resetTimer() {
        moveTimer = 0;
    }

    /** Drops the pending turn and any pending helper contact */
    public void cancel() {
        pendingDir = -1;
        pendingHelper = -1;
        // selectedHelper is kept; only the switching flag and the pending contact are dropped.
        flags &= ~SWITCHING;
    }

    /** Puts the head on (x, y), keeping the heading; the body comes out again from there */
    public void moveTo(int x, int y) {
        layHead(x, y);
    }

    // ---- falls ----

    /** Sets the fall sub state; sub 1 starts swallowing, exit true for the level exit */
    public void setFalling(int sub, boolean exit) {
        subState = sub;
        // Sub 1 restarts the swallowing from nothing; sub 3 takes the whole body in at once.
        if (sub == 1) {
            cleared = 0;
            moveTimer = 0;
            pendingDir = -1;
        } else if (sub == 3) {
            cleared = length;
            shown = 0;
        }
    }

    /** Remembers the hole under the head and what kind of hole it is */
    public void beginFall() {
        int code = cellAt(bodyX[0], bodyY[0]);
        onWarp = code == LevelMap.WARP;
        onTarget = code == LevelMap.TARGET;
    }

    public boolean isOnWarp() {
        return onWarp;
    }

    public boolean isOnTarget() {
        return onTarget;
    }

    /**
     * Swallows one more segment each time a cell time has passed.
     *
     * @return true when a segment went in
     */
    public boolean advanceClear(int dt) {
        moveTimer += dt;
        // Stops once the whole length is in; shown never goes below 0.
        if (moveTimer < speed || cleared >= length) {
            return false;
        }
        moveTimer -= speed;
        cleared++;
        if (shown > 0) {
            shown--;
        }
        return true;
    }

    /** The whole body went in */
    public boolean isComplete() {
        return cleared >= length;
    }

    /** Ends a fall: the coil plays again */
    public void endClear() {
        subState = 0;
        cleared = 0;
        // Only the falling state returns to play; other states are left alone.
        if (state == 3) {
            state = 1;
        }
    }

    /**
     * Lays the coil again from its head, where the fall put it: segments still on the grid stay,
     * the others come out one per step.
     */
    public void rebuild() {
        int kept = shown;
        layHead(bodyX[0], bodyY[0]);
        // No more segments than the length are kept; 0 or 1 leaves the lone head that layHead set.
        if (kept > length) {
            kept = length;
        }
        if (kept > 1) {
            shown = kept;
        }
        idle = false;
    }

    /** Stage a fall leads to, 0 for none; a stage starts the change of stage after the fall */
    public void setTarget(int layer) {
        // Layer 0 leaves the target stage and the clearing flag unchanged.
        if (layer != 0) {
            PuzzleGame.targetStage = layer;
            PuzzleGame.clearing = true;
        }
    }

    public void clearSelection() {
        selectedHelper = -1;
    }

    public void resetCombo() {
        chain = 0;
    }

    // ---- rails and slides ----

    /** Stores the rail and the stage the slide leads to */
    public void setRail(int[] rail) {
        this.rail = rail;
        // State 5 slides to the next stage and state 4 to the previous one; other states leave
        // targetStage unchanged.
        if (state == 5) {
            PuzzleGame.targetStage = PuzzleGame.stage + 1;
        } else if (state == 4) {
            PuzzleGame.targetStage = PuzzleGame.stage - 1;
        }
    }

    public void stopRail() {
        rail = null;
    }

    /** A rail transfer is armed */
    public boolean hasRail() {
        return rail != null;
    }

    /** Puts the head at the edge where the destination stage comes in */
    public void finishTransition() {
        int x;
        // Coming back from the next stage, the coil enters at the right edge heading left;
        // otherwise it enters at the left edge heading right. The row is kept.
        if (state == 4) {
            x = columns - 1;
            heading = 3;
        } else {
            x = 0;
            heading = 2;
        }
        facing = heading;
        layHead(x, bodyY[0]);
        rail = null;
        idle = false;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    // ---- lives and crashes ----

    public boolean hasCrashed() {
        return (flags & CRASHED) != 0;
    }

    public boolean isTriggering() {
        return (flags & TRIGGERING) != 0;
    }

    public boolean isPushing() {
        return (flags & PUSHING) != 0;
    }

    public void setBreaking(boolean breaking) {
        if (breaking) {
            flags |= BREAKING;
        } else {
            flags &= ~BREAKING;
        }
    }

    public boolean needsRefill() {
        return (flags & REFILL) != 0;
    }

    public void resetFlags() {
        flags = 0;
        pendingFlags = 0;
        pendingEvent = -1;
        pendingHelper = -1;
    }

    public int getLives() {
        return lives;
    }

    public void loseLife() {
        lives--;
        // A lost life shakes the map for 500 ms, longer than the 300 ms of a crash.
        shakeTimer = 500;
    }

    public boolean isGameOver() {
        return lives <= 0;
    }

    /** true starts a protection time in which crashes cost nothing */
    public void setProtected(boolean locked) {
        // 2000 ms of protection.
        protectTimer = locked ? 2000 : 0;
    }

    public boolean isProtected() {
        return protectTimer > 0;
    }

    public boolean isShaking() {
        return shakeTimer > 0;
    }

    /** Vertical offset of the map while shaking, in pixels */
    public int getShakeOffset() {
        // The sign flips every 40 ms: 280 / 40 = 7 gives -2, and 240 / 40 = 6 gives +2.
        return (shakeTimer / 40 & 1) == 0 ? 2 : -2;
    }

    // ---- score ----

    /** Chain multiplier 1 to 9 */
    public int getMultiplier() {
        // No chain or a chain of one both give x1; nine or more give x9.
        return chain < 1 ? 1 : chain > 9 ? 9 : chain;
    }

    public boolean hasMultiplier() {
        return getMultiplier() > 1;
    }

    public void setBonus(int bonus) {
        this.bonus = bonus;
    }

    public boolean hasBonus() {
        return bonus != 0;
    }

    // ---- bonus round ----

    /** Starts shedding the body */
    public void startDrop() {
        dropping = true;
    }

    /** A later crash in the bonus round: the coil waits until it is steered */
    public void continueDrop() {
        idle = true;
    }

    public boolean isDropping() {
        return dropping;
    }

    public void resetDrops() {
        dropping = false;
    }

    /** Detaches the tail segment, which the map turns into a piece */
    public void shedTail(boolean highlight) {
        if (shown > 0) {
            shown--;
        }
    }

    /** The bonus-round exit: the coil stops at the hole */
    public void startFinale() {
        stop();
        rail = null;
    }

    // ---- helpers ----

    public void setHelperCount(int n) {
        helperActive = new boolean[n];
        helperCells = new int[n][];
    }

    public void setHelperActive(int i, boolean b) {
        helperActive[i] = b;
    }

    public void resetHelper(int i) {
        helperCells[i] = null;
    }

    /** Takes helper i's body cells for contact tests */
    public void updateHelper(int i, Helper h) {
        helperCells[i] = h.getData();
    }

    /** The helper the head met (event 18) */
    public int getSelectedHelper() {
        return selectedHelper;
    }

    /** The head entered the selected helper's body */
    public boolean isSwitching() {
        return (flags & SWITCHING) != 0;
    }
}
