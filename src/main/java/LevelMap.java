import javax.microedition.lcdui.Graphics;

/**
 * The stages of the current level: up to three level stages (indices 0..2) and the bonus stage
 * (index 3). It holds the live cell codes of each stage, answers what the coil's head meets,
 * resets the stages and draws them, the items, the coil and the helpers.
 * <p>
 * Cell codes (shared with Player and Helper): 0 floor, 1 wall, 2 item (1), 3 item (3), 4 chain
 * piece, 5 bonus, 6 breakable block, 7 pushable block, 8 hole, 9 warp, 10 rail, 11 target hole,
 * 12 switch, 13 closed gate, 14 special cell (helpers' goal), 15 closed exit, 16 helper nest,
 * 17 open exit, 18 key.
 * <p>
 * Members that take only (x, y) act on the current stage, PuzzleGame.stage - 1.
 */
final class LevelMap {

    static final int FLOOR = 0;
    static final int WALL = 1;
    static final int ITEM = 2;
    static final int BIG_ITEM = 3;
    static final int CHAIN = 4;
    static final int BONUS = 5;
    static final int BREAKABLE = 6;
    static final int PUSHABLE = 7;
    static final int HOLE = 8;
    static final int WARP = 9;
    static final int RAIL = 10;
    static final int TARGET = 11;
    static final int SWITCH = 12;
    static final int GATE = 13;
    static final int SPECIAL = 14;
    static final int EXIT = 15;
    static final int NEST = 16;
    static final int OPEN_EXIT = 17;
    static final int KEY = 18;

    private static final int STAGES = 4;

    /** Length of the nest opening and closing animation, ms */
    private static final int NEST_TIME = 500;

    /** Length of the effect shown where the coil went down a hole, ms */
    private static final int FALL_TIME = 500;

    private int columns;
    private int rows;
    private int cellWidth;
    private int cellHeight;

    /** Grid of each stage as loaded; null for a stage without data */
    private Tile[][] tiles;

    /** Live cell codes of each stage, row-major */
    private int[][] cells;

    /** Cell codes of each stage at the end of loading, for resets */
    private int[][] startCells;

    /** Highlighted cells (x, y pairs) of each stage, until the first retry */
    private byte[][] zones;

    /** Extra target holes (x, y pairs) of each stage */
    private byte[][] targetCells;

    /** Placeholder colour of each cell code: bank frame of that number, or the stage tile's */
    private int[] colours;

    /**
     * The exit cell stays -1 until setExit; stampFixed skips it while it is outside the grid.
     */
    private int exitX = -1;
    private int exitY = -1;
    private boolean hasExit;
    /**
     * The exit starts locked; stampFixed reads this flag each time it stamps the exit.
     */
    private boolean locked = true;

    /** Gates and switches: entry value, stage and whether it is a gate */
    private int[] links = new int[8];
    private int[] linkStages = new int[8];
    private boolean[] linkGates = new boolean[8];
    private int linkCount;

    /** One bit per link group: set while the gates of the group are open */
    private int openGroups;
    /**
     * These are the group states right after loading; reset puts openGroups back to them.
     */
    private int startGroups;

    /**
     * A value of -1 means no stage has a nest; the helper members then leave the cells alone.
     */
    private int nestStage = -1;
    private int nestX = -1;
    private int nestY = -1;
    private boolean nestOpen;
    private boolean spawned;
    private int nestTime;
    private boolean nestForward;
    private boolean nestStarted;

    private Player player;
    private Helper[] helpers;

    /** Set by every cell change, cleared by needsUpdate */
    private boolean changed;

    private int chainCount;
    private boolean crashPenalty;

    /** Switch cell the head is on; it toggles only once per visit */
    private int triggerCell = -1;

    private int trackStage;
    private int fallTime;
    private int fallX;
    private int fallY;
    private int clock;

    LevelMap() {
    }

    int getColumns() {
        return columns;
    }

    int getRows() {
        return rows;
    }

    int getCellWidth() {
        return cellWidth;
    }

    int getCellHeight() {
        return cellHeight;
    }

    /** Width of a stage in pixels */
    int getWidth() {
        return columns * cellWidth;
    }

    /** Height of a stage in pixels */
    int getHeight() {
        return rows * cellHeight;
    }

    /** The cell code at (x, y) of a stage; a wall outside the grid or on a stage without data. */
    int getCell(int stageIndex, int x, int y) {
        // Off-grid and empty stages read as walls, so neighbour walks in findRail, breakAt and
        // push stop at the edge without their own bounds checks.
        if (stageIndex < 0 || stageIndex >= STAGES || tiles[stageIndex] == null || x < 0
                || y < 0 || x >= columns || y >= rows) {
            return WALL;
        }
        // Cells are row-major: with 14 columns, (3, 2) is index 31.
        return cells[stageIndex][y * columns + x];
    }

    // ---------------------------------------------------------------------------------------
    // Loading, in the order of PuzzleGame.runStep

    /** Stores the exit cell of stage 0 (step 5). */
    void setExit(int x, int y) {
        exitX = x;
        exitY = y;
    }

    /** Marks the level as having a closed exit (step 5). */
    void applyExit() {
        hasExit = true;
        locked = true;
    }

    /** Takes the grid size from LevelData.layerParams[0] and makes empty stages (step 6). */
    void initCells() {
        int[] params = LevelData.layerParams[0];
        columns = params[0];
        rows = params[1];
        cellWidth = params[2];
        cellHeight = params[3];
        tiles = new Tile[STAGES][];
        // Each stage gets columns * rows cells, so 14 * 16 = 224 for layer 0.
        cells = new int[STAGES][columns * rows];
        startCells = new int[STAGES][columns * rows];
        zones = new byte[STAGES][];
        targetCells = new byte[STAGES][];
        linkCount = 0;
        openGroups = 0;
        // setTiles writes the loaded tiles' colours into this table.
        colours = new TileSet().colours;
    }

    /** One slice of the tile graphics (steps 8 to 22). The placeholder tiles need nothing. */
    void loadTiles(int step, int firstStep) {
    }

    /** One slice of the item graphics (steps 23 to 31). The placeholder items need nothing. */
    void loadItems(int step, int firstStep) {
    }

    /** Prepares the drawing layers (step 32). Stages are drawn cell by cell, so nothing is kept. */
    void buildLayers() {
    }

    /** Prepares the object tables (step 33): no gate or switch yet. */
    void buildObjects() {
        linkCount = 0;
    }

    /** Sets the highlighted cells of a stage; null clears them. */
    void setZone(int stageIndex, byte[] zoneCells) {
        if (stageIndex < STAGES) {
            zones[stageIndex] = zoneCells;
        }
    }

    /** Sets the extra target holes of a stage; they are stamped by finishLoading. */
    void setTargetCells(int stageIndex, byte[] holeCells) {
        targetCells[stageIndex] = holeCells;
    }

    /** Registers a gate or switch entry of a stage (as a switch until applyLink). */
    void addLink(int value, int stageIndex) {
        // When the three parallel arrays are full they double together, 8 to 16 and so on, and
        // must stay the same length.
        if (linkCount == links.length) {
            int[] values = new int[linkCount * 2];
            int[] stages = new int[linkCount * 2];
            boolean[] gates = new boolean[linkCount * 2];
            System.arraycopy(links, 0, values, 0, linkCount);
            System.arraycopy(linkStages, 0, stages, 0, linkCount);
            System.arraycopy(linkGates, 0, gates, 0, linkCount);
            links = values;
            linkStages = stages;
            linkGates = gates;
        }
        links[linkCount] = value;
        linkStages[linkCount] = stageIndex;
        // An entry counts as a switch until applyLink marks it as a gate.
        linkGates[linkCount] = false;
        linkCount++;
    }

    /** Puts the group of a gate entry back to its initial state (bit 24 = starts open). */
    void resetLink(int value, int stageIndex) {
        // A link value packs x in bits 0-7, y in bits 8-15, the group in bits 16-20 and "starts
        // open" in bit 24. For example, 0x01030205 is cell (5, 2), group 3 (bit 8), starting open.
        int bit = 1 << (value >> 16 & 31);
        if ((value >>> 24 & 1) != 0) {
            openGroups |= bit;
        } else {
            openGroups &= ~bit;
        }
    }

    /** Marks a registered entry as a gate, so its cell follows the state of its group. */
    void applyLink(int value, int stageIndex) {
        // The search runs from the newest entry, so of identical value and stage pairs the last
        // one registered becomes the gate.
        for (int i = linkCount - 1; i >= 0; i--) {
            if (links[i] == value && linkStages[i] == stageIndex) {
                linkGates[i] = true;
                return;
            }
        }
    }

    /** Keeps the group states of the loaded level for resets (step 36). */
    void buildLinks() {
        startGroups = openGroups;
    }

    /** Per-stage preparation before the grids arrive (step 37); a stage needs none. */
    void buildBlock(int stageIndex) {
    }

    /** The grid of a stage (step 38): tiles row-major, params = { columns, rows, ... }. */
    void setTiles(int stageIndex, Tile[] stageTiles, int[] params) {
        tiles[stageIndex] = stageTiles;
        int[] stageCells = cells[stageIndex];
        // The count comes from params, not the layer geometry, so params[0] * params[1] must not
        // exceed columns * rows or the length of stageTiles.
        for (int k = 0; k < params[0] * params[1]; k++) {
            Tile tile = stageTiles[k];
            if (tile == null) {
                stageCells[k] = FLOOR;
            } else {
                stageCells[k] = tile.code;
                // Codes past the colour table keep their cell code but no colour; drawStage skips
                // them.
                if (tile.code < colours.length) {
                    // The table is shared by all stages, so the last tile loaded with a code sets
                    // that code's colour.
                    colours[tile.code] = tile.colour;
                }
            }
        }
    }

    /** Stamps the exit, target holes and gates, finds the helper nest and keeps the reset state. */
    void finishLoading() {
        // Exit, target holes and gates are stamped before the snapshot, so startCells already
        // holds them and a reset brings them back.
        for (int s = 0; s < STAGES; s++) {
            stampFixed(s);
        }
        stampGates(-1);
        nestStage = -1;
        // Only the first stage holding a nest counts, and within it the first nest cell in
        // row-major order.
        for (int s = 0; s < STAGES && nestStage < 0; s++) {
            for (int k = 0; k < columns * rows; k++) {
                if (tiles[s] != null && cells[s][k] == NEST) {
                    nestStage = s;
                    nestX = k % columns;
                    nestY = k / columns;
                    break;
                }
            }
        }
        for (int s = 0; s < STAGES; s++) {
            System.arraycopy(cells[s], 0, startCells[s], 0, columns * rows);
        }
        changed = true;
    }

    /** The helper start cell { x, y }: the nest. */
    byte[] getHelperStart() {
        // Without a nest this gives { -1, -1 }.
        return new byte[] { (byte) nestX, (byte) nestY };
    }

    /** Rewrites every gate cell from the state of its group. */
    void updateGates() {
        stampGates(-1);
    }

    // ---------------------------------------------------------------------------------------
    // Resets

    /** Every stage back to its loaded state: cells, gates, closed exit, counters, effects. */
    void reset() {
        for (int s = 0; s < STAGES; s++) {
            System.arraycopy(startCells[s], 0, cells[s], 0, columns * rows);
        }
        // The cells copied from startCells already match startGroups, since both were taken
        // together at load time.
        openGroups = startGroups;
        locked = true;
        chainCount = 0;
        crashPenalty = false;
        triggerCell = -1;
        nestOpen = false;
        spawned = false;
        nestStarted = false;
        nestTime = 0;
        fallTime = 0;
        changed = true;
    }

    /** Re-stamps the gates of every stage after the per-stage resets. */
    void restoreBlocks() {
        stampGates(-1);
    }

    /** The cells of one stage back to their loaded state. */
    void resetBlock(int stageIndex) {
        // Only the cells are restored here; resetBlockTiles and resetBlockLinks stamp the exit,
        // holes and gates on top of them.
        System.arraycopy(startCells[stageIndex], 0, cells[stageIndex], 0, columns * rows);
        changed = true;
    }

    /** The state of one stage: the chain count restarts, and on stage 0 the exit locks again. */
    void resetBlockState(int stageIndex) {
        chainCount = 0;
        if (stageIndex == 0) {
            locked = true;
        }
    }

    /** Stamps the exit and target holes of one stage again. */
    void resetBlockTiles(int stageIndex) {
        stampFixed(stageIndex);
    }

    /** Stamps the gates of one stage from their (reset) groups. */
    void resetBlockLinks(int stageIndex) {
        stampGates(stageIndex);
    }

    /** Ends a reset: the player's copy must be refreshed. */
    void commit() {
        changed = true;
    }

    /**
     * Puts the loaded items of stage stageNo (1-based) back on floor cells that the coil or the
     * helpers do not cover.
     */
    void resetLayer(Helper[] movers, Player p, int stageNo) {
        // stageNo is 1-based, as in PuzzleGame.stage.
        int s = stageNo - 1;
        if (s < 0 || s >= STAGES || tiles[s] == null) {
            return;
        }
        for (int k = 0; k < columns * rows; k++) {
            int code = startCells[s][k];
            // A loaded item comes back only where the cell is floor now, so a pushed block or a
            // closed gate on that spot stays.
            if ((code == ITEM || code == BIG_ITEM || code == CHAIN || code == BONUS || code == KEY)
                    && cells[s][k] == FLOOR && !isCovered(k % columns, k / columns, p, movers)) {
                cells[s][k] = code;
                changed = true;
            }
        }
    }

    /**
     * Puts a chain piece on stage stageNo (1-based): at (x, y) if that cell is floor, or with
     * x = y = -1 on a random floor cell the coil and the helpers do not cover. True if placed.
     */
    boolean placeChain(Helper[] movers, Player p, int stageNo, int x, int y) {
        int s = stageNo - 1;
        if (s < 0 || s >= STAGES || tiles[s] == null) {
            return false;
        }
        // (-1, -1) asks for a random cell rather than a fixed position.
        if (x == -1 && y == -1) {
            return placeRandom(s, CHAIN, p, movers);
        }
        if (getCell(s, x, y) != FLOOR) {
            return false;
        }
        cells[s][y * columns + x] = CHAIN;
        changed = true;
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Play

    /** The player now on the map (flag: it rides a rail, which changes nothing on the map). */
    void attach(Player p, boolean onRail) {
        player = p;
    }

    /**
     * Pushes the block at (x, y) one cell further, in the direction of the player's or a helper's
     * head that faces it. Onto floor it moves; into a hole it fills it. True if anything moved.
     */
    boolean push(int x, int y) {
        int s = current();
        if (getCell(s, x, y) != PUSHABLE) {
            return false;
        }
        int dir = -1;
        // The player's head takes precedence; otherwise the first active helper facing the block
        // sets the direction.
        if (player != null && faces(player.getPosition(), x, y)) {
            dir = player.getPosition().direction;
        }
        if (dir < 0 && helpers != null) {
            for (int i = 0; i < helpers.length && dir < 0; i++) {
                if (helpers[i] != null && helpers[i].isActive()
                        && faces(helpers[i].getPosition(), x, y)) {
                    dir = helpers[i].getPosition().direction;
                }
            }
        }
        if (dir < 0) {
            return false;
        }
        int tx = x + dx(dir);
        int ty = y + dy(dir);
        int target = getCell(s, tx, ty);
        // This reads as (target is neither floor nor hole) or (target covered). Off-grid targets
        // read as wall and block the push.
        if (target != FLOOR && target != HOLE || isCovered(tx, ty, player, helpers)) {
            return false;
        }
        // A block pushed into a hole fills it, so both cells become floor. For example, pushing
        // right (dir 2) from (4, 5) changes (5, 5).
        cells[s][ty * columns + tx] = target == FLOOR ? PUSHABLE : FLOOR;
        cells[s][y * columns + x] = FLOOR;
        changed = true;
        return true;
    }

    /**
     * A counted impact of the coil, checked at (x, y). A breakable block there turns into a hole.
     * True for any cell of the grid: the impact then costs a life (hasPenalty).
     */
    boolean crashAt(int x, int y) {
        int s = current();
        // The flag is cleared first, so an off-grid impact leaves hasPenalty false.
        crashPenalty = false;
        if (x < 0 || y < 0 || x >= columns || y >= rows) {
            return false;
        }
        // A crash leaves a hole behind, unlike breakAt, which leaves floor.
        if (cells[s][y * columns + x] == BREAKABLE) {
            cells[s][y * columns + x] = HOLE;
        }
        crashPenalty = true;
        changed = true;
        return true;
    }

    /** Whether the last crashAt costs the player a life. */
    boolean hasPenalty() {
        return crashPenalty;
    }

    /** On a switch cell: toggles the gates of the switch's group, once per visit. */
    void trigger(int x, int y) {
        int s = current();
        // Remembering the cell stops the switch from toggling on every frame the head rests on it;
        // update forgets it once the head moves off.
        if (getCell(s, x, y) != SWITCH || triggerCell == y * columns + x) {
            return;
        }
        triggerCell = y * columns + x;
        int group = 0;
        // The last matching switch entry wins. With no match, group stays 0 and group 0 toggles.
        for (int i = 0; i < linkCount; i++) {
            if (!linkGates[i] && linkStages[i] == s && (links[i] & 0xFF) == x
                    && (links[i] >> 8 & 0xFF) == y) {
                group = links[i] >> 16 & 31;
            }
        }
        // Groups are shared across stages, so gates on every stage are restamped.
        openGroups ^= 1 << group;
        stampGates(-1);
    }

    /**
     * Takes the item at (x, y): returns its value (1, or 3 for a big item; the special cell counts
     * 1), 0 if there is none. In challenge mode a new item of the same kind appears elsewhere.
     */
    int collect(Helper[] movers, Player p, int x, int y) {
        int s = current();
        int code = getCell(s, x, y);
        int value;
        if (code == ITEM || code == SPECIAL) {
            value = 1;
        } else if (code == BIG_ITEM) {
            value = 3;
        } else {
            return 0;
        }
        cells[s][y * columns + x] = FLOOR;
        changed = true;
        // Only the player's head taking an item restarts the chain count; a helper's pickup leaves
        // it unchanged.
        if (p != null && p.getPosition().x == x && p.getPosition().y == y) {
            chainCount = 0;
        }
        // In challenge mode (gameMode 2) a taken item reappears on a free floor cell; special
        // cells never reappear.
        if (PuzzleGame.gameMode == 2 && code != SPECIAL) {
            placeRandom(s, code, p, movers);
        }
        return value;
    }

    /**
     * Takes the chain piece at (x, y). Returns the player's running chain count (1, 2, 3...),
     * 1 for a helper, 0 if there is no chain piece.
     */
    int collectChain(Helper[] movers, Player p, boolean byHelper, int x, int y) {
        int s = current();
        if (getCell(s, x, y) != CHAIN) {
            return 0;
        }
        cells[s][y * columns + x] = FLOOR;
        changed = true;
        // Helpers do not advance the player's chain count.
        if (byHelper) {
            return 1;
        }
        chainCount++;
        return chainCount;
    }

    /** On a key cell: the key is used up and every gate of the current stage opens. */
    void activate(int x, int y) {
        int s = current();
        if (getCell(s, x, y) != KEY) {
            return;
        }
        cells[s][y * columns + x] = FLOOR;
        // The groups opened here are global, so gates of the same groups on other stages open too.
        for (int i = 0; i < linkCount; i++) {
            if (linkGates[i] && linkStages[i] == s) {
                openGroups |= 1 << (links[i] >> 16 & 31);
            }
        }
        // Gate cells with no link entry are cleared as well.
        for (int k = 0; k < columns * rows; k++) {
            if (cells[s][k] == GATE) {
                cells[s][k] = FLOOR;
            }
        }
        stampGates(-1);
        changed = true;
    }

    /** The horizontal rail run through (x, y): { startX, y, endX, y }, or null. */
    int[] findRail(int x, int y) {
        int s = current();
        if (getCell(s, x, y) != RAIL) {
            return null;
        }
        int start = x;
        // getCell returns WALL past the edge, so both walks end at the grid border.
        while (getCell(s, start - 1, y) == RAIL) {
            start--;
        }
        int end = x;
        while (getCell(s, end + 1, y) == RAIL) {
            end++;
        }
        return new int[] { start, y, end, y };
    }

    /** Moves the player from its warp cell to the other warp cell of the stage. */
    void applyWarp(Player p) {
        int s = current();
        CursorPos head = p.getPosition();
        for (int k = 0; k < columns * rows; k++) {
            // The first warp in row-major order that is not under the head is used. With no second
            // warp the player stays put.
            if (cells[s][k] == WARP && k != head.y * columns + head.x) {
                p.moveTo(k % columns, k / columns);
                return;
            }
        }
    }

    /**
     * Breaks the breakable block at (x, y), or, if there is none, the breakable blocks next to
     * it. True if one broke.
     */
    boolean breakAt(int x, int y) {
        int s = current();
        boolean broke = false;
        if (getCell(s, x, y) == BREAKABLE) {
            cells[s][y * columns + x] = FLOOR;
            broke = true;
        } else {
            // Only the four orthogonal neighbours are checked, and every breakable one among them
            // breaks in the same call.
            for (int dir = 0; dir < 4; dir++) {
                int nx = x + dx(dir);
                int ny = y + dy(dir);
                if (getCell(s, nx, ny) == BREAKABLE) {
                    cells[s][ny * columns + nx] = FLOOR;
                    broke = true;
                }
            }
        }
        if (broke) {
            changed = true;
        }
        return broke;
    }

    /** Whether the player's head is on a hole, a warp or a target hole. */
    boolean tryFall(Player p) {
        CursorPos head = p.getPosition();
        int code = getCell(current(), head.x, head.y);
        return code == HOLE || code == WARP || code == TARGET;
    }

    /**
     * Stage numbers the target holes lead to: [0] from stage 1, [1] from stage 2 facing right,
     * [2] from stage 2 facing left, [3] from stage 3.
     */
    int[] getTargets() {
        // A fixed table, the same for every level.
        return new int[] { 2, 3, 1, 2 };
    }

    /** Takes the bonus at (x, y). */
    boolean collectBonus(int x, int y) {
        int s = current();
        if (getCell(s, x, y) != BONUS) {
            return false;
        }
        cells[s][y * columns + x] = FLOOR;
        chainCount = 0;
        changed = true;
        return true;
    }

    /** Makes (x, y) of the current stage floor. */
    void clearCell(int x, int y) {
        int s = current();
        if (x >= 0 && y >= 0 && x < columns && y < rows) {
            cells[s][y * columns + x] = FLOOR;
            changed = true;
        }
    }

    /**
     * Locks (true) or opens (false) the exits: those of the level's stages, or in the bonus round
     * (stage index 3) that of the bonus stage.
     */
    void setLocked(boolean lock) {
        locked = lock;
        // Index 3 is the bonus stage. During the bonus round only its exits change; otherwise only
        // stages 0 to 2 change.
        boolean bonus = current() == STAGES - 1;
        for (int s = 0; s < STAGES; s++) {
            if (bonus != (s == STAGES - 1)) {
                continue;
            }
            for (int k = 0; k < columns * rows; k++) {
                if (!lock && cells[s][k] == EXIT) {
                    cells[s][k] = OPEN_EXIT;
                } else if (lock && cells[s][k] == OPEN_EXIT) {
                    cells[s][k] = EXIT;
                }
            }
        }
        changed = true;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers (levels with a helper stage)

    /** Helper phase 1: the nest is back, closed. */
    void enableHelpers() {
        if (nestStage >= 0) {
            cells[nestStage][nestY * columns + nestX] = NEST;
            changed = true;
        }
        nestOpen = false;
        spawned = false;
        nestStarted = false;
        nestTime = 0;
    }

    /** Helper phase 1: special cells left from an earlier fight are removed. */
    void refreshHelpers() {
        clearSpecial();
    }

    /** No helper is left: the nest and the special cells go. */
    void finishHelpers(Helper[] movers) {
        if (nestStage >= 0) {
            cells[nestStage][nestY * columns + nestX] = FLOOR;
        }
        clearSpecial();
        nestOpen = false;
        changed = true;
    }

    /**
     * Runs the nest opening (forward) or closing animation; true while it runs, false once it
     * has ended (and on every later call in the same direction).
     */
    boolean animate(boolean forward, int step) {
        // A change of direction restarts the full 500 ms. Later calls in the same direction after
        // the end keep nestTime at 0 and return false.
        if (!nestStarted || nestForward != forward) {
            nestStarted = true;
            nestForward = forward;
            nestTime = NEST_TIME;
        }
        if (nestTime > 0) {
            // With step = 16, the first 31 calls return true and the 32nd ends the animation (500
            // - 32 * 16 = -12).
            nestTime -= step;
            if (nestTime > 0) {
                return true;
            }
            nestTime = 0;
            nestOpen = forward;
        }
        return false;
    }

    /** Whether no nest animation or fall effect runs. */
    boolean isReady() {
        return nestTime <= 0 && fallTime <= 0;
    }

    /** The fight starts: the nest opens for the helpers (once per fight). */
    void spawnPieces(Helper[] movers) {
        helpers = movers;
        // spawned stays set until enableHelpers or reset, so the nest opens only once per fight.
        if (!spawned) {
            spawned = true;
            nestOpen = true;
        }
    }

    /** The helpers' wait ends: a special cell appears for them (and the player) to race to. */
    void placeSpecial(Helper[] movers, Player p) {
        helpers = movers;
        // Without a nest the special cell goes on the current stage.
        int s = nestStage >= 0 ? nestStage : current();
        placeRandom(s, SPECIAL, p, movers);
    }

    // ---------------------------------------------------------------------------------------
    // Frame driver

    /** Advances the animations by dt; p may be null. */
    void update(Player p, int dt) {
        clock += dt;
        if (fallTime > 0) {
            fallTime -= dt;
        }
        if (p != null && triggerCell >= 0) {
            CursorPos head = p.getPosition();
            // Leaving the switch cell re-arms it for the next visit.
            if (head.y * columns + head.x != triggerCell) {
                triggerCell = -1;
            }
        }
    }

    /** Follows the coil on a stage; entering = it has just arrived there. */
    void followCoil(Player p, int stageIndex, boolean entering) {
        trackStage = stageIndex;
        if (entering) {
            triggerCell = -1;
        }
    }

    /** Cells the coil has left: no cell reacts to being left. */
    void collapse(Player p) {
    }

    /** Cells under the coil's head: a highlighted cell there loses its highlight. */
    void settle(Player p) {
        if (trackStage < 0 || trackStage >= STAGES || zones[trackStage] == null) {
            return;
        }
        CursorPos head = p.getPosition();
        byte[] zone = zones[trackStage];
        // A trailing odd byte is ignored.
        for (int i = 0; i + 1 < zone.length; i += 2) {
            if (zone[i] == head.x && zone[i + 1] == head.y) {
                // A new array is built, so the array passed to setZone is not modified.
                byte[] rest = new byte[zone.length - 2];
                System.arraycopy(zone, 0, rest, 0, i);
                System.arraycopy(zone, i + 2, rest, i, zone.length - i - 2);
                zones[trackStage] = rest;
                return;
            }
        }
    }

    /** Whether a cell changed since the last call (the player's copy must be refreshed). */
    boolean needsUpdate(Player p) {
        // Reading clears the flag, so only one caller sees each change.
        boolean result = changed;
        changed = false;
        return result;
    }

    /** The coil arrived on a stage by falling. */
    void enterStage(int stageIndex) {
        trackStage = stageIndex;
        chainCount = 0;
        triggerCell = -1;
    }

    /** Clears what was shown for the arrival. */
    void resetStage() {
        fallTime = 0;
    }

    /** Bonus for a complete fall: none. */
    int getBonus() {
        return 0;
    }

    /** Starts the effect at the cell where the coil went down. */
    void startFall() {
        if (player != null) {
            fallX = player.getPosition().x;
            fallY = player.getPosition().y;
            fallTime = FALL_TIME;
        }
    }

    void stopEffects() {
        fallTime = 0;
    }

    void resetEffects() {
        fallTime = 0;
    }

    /** The coil entered a special cell; the cell itself is taken through collect. */
    void markSpecial(Player p) {
    }

    // ---------------------------------------------------------------------------------------
    // Drawing: cell (x, y) of a stage drawn at dx is at (originX(dx) + x * cellWidth,
    // originY(shakeY) + y * cellHeight)

    /** Backdrop of the play view. */
    void begin(int shakeY) {
        fillBackdrop();
    }

    /** Backdrop for one of the two sliding stages. */
    void beginLayer(int dx, int shakeY) {
        fillBackdrop();
    }

    /** The static layer of the current stage. */
    void prepare(Player p, int stageIndex, int shakeY) {
        drawStage(p, stageIndex, 0, shakeY, false);
    }

    /** The static layer of a stage: floor, walls, holes, rails, gates, exits, highlights. */
    void drawStage(Player p, int stageIndex, int dx, int shakeY, boolean incoming) {
        if (stageIndex < 0 || stageIndex >= STAGES || tiles == null || tiles[stageIndex] == null) {
            return;
        }
        Painter painter = Platform.getPainter();
        int ox = originX(dx);
        int oy = originY(shakeY);
        painter.setColor(colours[FLOOR]);
        painter.fillRect(ox, oy, getWidth(), getHeight());
        int[] stageCells = cells[stageIndex];
        for (int k = 0; k < columns * rows; k++) {
            int code = stageCells[k];
            if (code != FLOOR && !isObject(code) && code < colours.length) {
                painter.setColor(colours[code]);
                painter.fillRect(ox + k % columns * cellWidth, oy + k / columns * cellHeight,
                        cellWidth, cellHeight);
            }
        }
        byte[] zone = zones[stageIndex];
        if (zone != null) {
            painter.setColor(0x4A5568);
            for (int i = 0; i + 1 < zone.length; i += 2) {
                painter.fillRect(ox + zone[i] * cellWidth + 1, oy + zone[i + 1] * cellHeight + 1,
                        cellWidth - 2, cellHeight - 2);
            }
        }
    }

    /** The seam on the right side of the stage drawn at dx, during a slide. */
    void drawEdge(int dx, int shakeY, int width, int height, boolean forward) {
        Painter painter = Platform.getPainter();
        painter.setColor(forward ? 0x000000 : 0x202020);
        painter.fillRect(originX(dx) + width - 1, originY(shakeY), 2, height);
    }

    /** Items and blocks of a stage, then the coil if it is on that stage. */
    void drawPieces(Graphics g, Player p, int stageIndex, int dx, int shakeY) {
        drawObjects(g, p, null, 0, stageIndex, dx, shakeY);
    }

    /** As drawPieces, with the nest in helper phase helperPhase and every active helper. */
    void drawBossPieces(Graphics g, Player p, Helper[] movers, int helperPhase, int stageIndex,
            int dx, int shakeY) {
        helpers = movers;
        drawObjects(g, p, movers, helperPhase, stageIndex, dx, shakeY);
    }

    /** Frame of the stage drawn at dx. */
    void endLayer(int dx, int shakeY) {
        drawFrame(originX(dx), originY(shakeY));
    }

    /** Frame of the current stage; the clip is the whole screen again. */
    void end(int shakeY) {
        drawFrame(originX(0), originY(shakeY));
        Platform.getPainter().setClip(0, 0, Platform.screenWidth(), Platform.screenHeight());
    }

    /** Drops the stage data. */
    void release() {
        tiles = null;
        cells = null;
        startCells = null;
        zones = null;
        targetCells = null;
        player = null;
        helpers = null;
    }

    // ---------------------------------------------------------------------------------------

    private int current() {
        // PuzzleGame.stage is 1-based; stage indices here are 0-based.
        return PuzzleGame.stage - 1;
    }

    private static int dx(int dir) {
        // Direction codes: 0 up, 1 down, 2 right, 3 left. Any other value gives no movement.
        return dir == 2 ? 1 : dir == 3 ? -1 : 0;
    }

    private static int dy(int dir) {
        return dir == 1 ? 1 : dir == 0 ? -1 : 0;
    }

    private static boolean faces(CursorPos head, int x, int y) {
        return head.x + dx(head.direction) == x && head.y + dy(head.direction) == y;
    }

    /** Codes drawn by drawPieces rather than drawStage. */
    private static boolean isObject(int code) {
        return code == ITEM || code == BIG_ITEM || code == CHAIN || code == BONUS
                || code == BREAKABLE || code == PUSHABLE || code == SPECIAL || code == KEY
                || code == NEST;
    }

    /** Exit and target holes of a stage, as recorded while loading. */
    private void stampFixed(int s) {
        // Stages without data are skipped, so the exit is stamped only when stage 0 was loaded.
        if (tiles[s] == null) {
            return;
        }
        // The exit exists only on stage 0 and only if it lies inside the grid.
        if (s == 0 && hasExit && exitX >= 0 && exitY >= 0 && exitX < columns && exitY < rows) {
            cells[0][exitY * columns + exitX] = locked ? EXIT : OPEN_EXIT;
        }
        byte[] holes = targetCells[s];
        if (holes != null) {
            for (int i = 0; i + 1 < holes.length; i += 2) {
                // Holes are (x, y) byte pairs and are not checked against the grid.
                cells[s][holes[i + 1] * columns + holes[i]] = TARGET;
            }
        }
        changed = true;
    }

    /** Gate cells of one stage (or all, -1) from the state of their groups. */
    private void stampGates(int stageIndex) {
        for (int i = 0; i < linkCount; i++) {
            int s = linkStages[i];
            if (linkGates[i] && (stageIndex < 0 || s == stageIndex) && tiles[s] != null) {
                int k = (links[i] >> 8 & 0xFF) * columns + (links[i] & 0xFF);
                // Shift binds tighter than &, so this tests the group's own bit: open means floor,
                // closed means gate.
                cells[s][k] = (openGroups & 1 << (links[i] >> 16 & 31)) != 0 ? FLOOR : GATE;
                changed = true;
            }
        }
    }

    /** Special cells of the helper stage become floor. */
    private void clearSpecial() {
        if (nestStage < 0) {
            return;
        }
        for (int k = 0; k < columns * rows; k++) {
            if (cells[nestStage][k] == SPECIAL) {
                cells[nestStage][k] = FLOOR;
                changed = true;
            }
        }
    }

    /** Whether the coil or an active helper covers (x, y). */
    private boolean isCovered(int x, int y, Player p, Helper[] movers) {
        if (p != null) {
            CursorPos head = p.getPosition();
            if (head.x == x && head.y == y) {
                return true;
            }
            // The head is checked separately above, then every segment the player reports.
            for (int i = p.getSegmentCount() - 1; i >= 0; i--) {
                CursorPos c = p.getCellAt(i);
                if (c.x == x && c.y == y) {
                    return true;
                }
            }
        }
        if (movers != null) {
            // Helper bodies hold packed cells, y * columns + x, so they are compared packed.
            int k = y * columns + x;
            for (int i = 0; i < movers.length; i++) {
                if (movers[i] != null && movers[i].isActive()) {
                    int[] body = movers[i].getData();
                    for (int j = 0; body != null && j < body.length; j++) {
                        if (body[j] == k) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Puts code on a random free floor cell of stage s. True if there was one. */
    private boolean placeRandom(int s, int code, Player p, Helper[] movers) {
        // The first pass counts the free cells and the second stops at the chosen one, so every
        // free cell has the same chance without building a list.
        int free = 0;
        for (int k = 0; k < columns * rows; k++) {
            if (cells[s][k] == FLOOR && !isCovered(k % columns, k / columns, p, movers)) {
                free++;
            }
        }
        if (free == 0) {
            return false;
        }
        int pick = RandomUtil.between(0, free - 1);
        for (int k = 0; k < columns * rows; k++) {
            if (cells[s][k] == FLOOR && !isCovered(k % columns, k / columns, p, movers)) {
                if (pick == 0) {
                    cells[s][k] = code;
                    changed = true;
                    return true;
                }
                pick--;
            }
        }
        return false;
    }

    private int originX(int dx) {
        // Subtraction binds before >>, which halves the spare width. For example, a 240-wide
        // screen and a 224-wide stage give an origin of 8.
        return (Platform.screenWidth() - getWidth() >> 1) + dx;
    }

    private int originY(int shakeY) {
        return (Platform.screenHeight() - getHeight() >> 1) + shakeY;
    }

    /** The level-group colour (mode 1) or difficulty colour (mode 2) over the whole screen. */
    private void fillBackdrop() {
        int group;
        if (PuzzleGame.gameMode == 2) {
            group = GameScene.getDifficulty();
        } else {
            // Levels 1-4 give group 0, 5-8 group 1, and so on; groups from 3 up share the last
            // colour.
            group = (PuzzleGame.currentLevel - 1) / 4;
        }
        int colour;
        if (group <= 0) {
            colour = 0x44CAF9;
        } else if (group == 1) {
            colour = 0x6DA107;
        } else if (group == 2) {
            colour = 0x77D8DE;
        } else {
            colour = 0xFF9B34;
        }
        Painter painter = Platform.getPainter();
        painter.setClip(0, 0, Platform.screenWidth(), Platform.screenHeight());
        painter.setColor(colour);
        painter.fillRect(0, 0, Platform.screenWidth(), Platform.screenHeight());
    }

    private void drawFrame(int ox, int oy) {
        Painter painter = Platform.getPainter();
        painter.setColor(0x000000);
        painter.fillRect(ox - 2, oy - 2, getWidth() + 4, 2);
        painter.fillRect(ox - 2, oy + getHeight(), getWidth() + 4, 2);
        painter.fillRect(ox - 2, oy, 2, getHeight());
        painter.fillRect(ox + getWidth(), oy, 2, getHeight());
    }

    /** Dynamic cells of a stage, the nest, the helpers and (on the current stage) the coil. */
    private void drawObjects(Graphics g, Player p, Helper[] movers, int helperPhase,
            int stageIndex, int dx, int shakeY) {
        if (stageIndex < 0 || stageIndex >= STAGES || tiles == null || tiles[stageIndex] == null) {
            return;
        }
        int ox = originX(dx);
        int oy = originY(shakeY);
        int[] stageCells = cells[stageIndex];
        // The blink flips every 250 ms of clock.
        boolean blink = (clock / 250 & 1) == 0;
        for (int k = 0; k < columns * rows; k++) {
            int code = stageCells[k];
            if (!isObject(code)) {
                continue;
            }
            int x = ox + k % columns * cellWidth;
            int y = oy + k / columns * cellHeight;
            int inset;
            switch (code) {
                case ITEM:
                    // With 16 px cells: item inset 4 (an 8x8 square), big item and key inset 2,
                    // chain inset 3; bonus and special cells alternate between 2 and 4.
                    inset = cellWidth / 4;
                    break;
                case BIG_ITEM:
                case KEY:
                    inset = cellWidth / 8;
                    break;
                case CHAIN:
                    inset = cellWidth / 5;
                    break;
                case BONUS:
                case SPECIAL:
                    inset = blink ? cellWidth / 8 : cellWidth / 4;
                    break;
                default:
                    inset = 0;
                    break;
            }
            g.setColor(colours[code]);
            g.fillRect(x + inset, y + inset, cellWidth - 2 * inset, cellHeight - 2 * inset);
            if (code == BREAKABLE || code == PUSHABLE || code == CHAIN) {
                g.setColor(0x000000);
                // The outline is one pixel smaller so it stays inside the fill.
                g.drawRect(x + inset, y + inset, cellWidth - 2 * inset - 1,
                        cellHeight - 2 * inset - 1);
            }
            if (code == NEST) {
                // the nest opens from its centre while the animation runs
                int open = nestOpen ? cellWidth / 2 : 0;
                if (nestTime > 0) {
                    // The half-size of the opening runs from 0 to cellWidth / 2 over NEST_TIME. At
                    // nestTime 250 with 16 px cells it is 250 * 16 / 1000 = 4 px.
                    open = nestForward ? (NEST_TIME - nestTime) * cellWidth / (2 * NEST_TIME)
                            : nestTime * cellWidth / (2 * NEST_TIME);
                }
                // In helper phases 2 to 4 at least a 4x4 opening stays visible.
                if (helperPhase >= 2 && helperPhase <= 4) {
                    open = Math.max(open, 2);
                }
                g.setColor(0x000000);
                g.fillRect(x + cellWidth / 2 - open, y + cellHeight / 2 - open, 2 * open, 2 * open);
            }
        }
        if (fallTime > 0 && stageIndex == current()) {
            // The ring grows from radius 0 to cellWidth as fallTime runs out. At fallTime 250 with
            // 16 px cells, r = 8.
            int r = (FALL_TIME - fallTime) * cellWidth / FALL_TIME;
            g.setColor(0xFFFFFF);
            g.drawArc(ox + fallX * cellWidth + cellWidth / 2 - r, oy + fallY * cellHeight
                    + cellHeight / 2 - r, 2 * r, 2 * r, 0, 360);
        }
        if (movers != null && stageIndex == current()) {
            for (int i = 0; i < movers.length; i++) {
                if (movers[i] != null && movers[i].isActive()) {
                    drawBody(g, movers[i].getData(), ox, oy, 0xE53935, 0x8E0000);
                }
            }
        }
        if (p != null && stageIndex == current()) {
            drawCoil(g, p, ox, oy);
        }
    }

    /** A helper body: packed cells y * columns + x, head first. */
    private void drawBody(Graphics g, int[] body, int ox, int oy, int colour, int headColour) {
        // Cells are drawn tail first so the head ends up on top; negative cells are not drawn.
        for (int i = body == null ? -1 : body.length - 1; i >= 0; i--) {
            int k = body[i];
            if (k < 0) {
                continue;
            }
            g.setColor(i == 0 ? headColour : colour);
            g.fillRect(ox + k % columns * cellWidth + 1, oy + k / columns * cellHeight + 1,
                    cellWidth - 2, cellHeight - 2);
        }
    }

    /** The coil: every shown segment, the head last, with a mark on its heading side. */
    private void drawCoil(Graphics g, Player p, int ox, int oy) {
        // Segment 0 is left to the head block below. Segment colours alternate by index parity.
        for (int i = p.getSegmentCount() - 1; i >= 1; i--) {
            CursorPos c = p.getCellAt(i);
            if (c.x >= 0 && c.y >= 0) {
                g.setColor((i & 1) == 0 ? 0x8BC34A : 0x7CB342);
                g.fillRect(ox + c.x * cellWidth + 1, oy + c.y * cellHeight + 1, cellWidth - 2,
                        cellHeight - 2);
            }
        }
        CursorPos head = p.getPosition();
        if (p.getSegmentCount() > 0 && head.x >= 0 && head.y >= 0) {
            int x = ox + head.x * cellWidth;
            int y = oy + head.y * cellHeight;
            g.setColor(0x33691E);
            g.fillRect(x, y, cellWidth, cellHeight);
            g.setColor(0xFFFFFF);
            // The 4x4 mark sits a quarter cell from the centre, toward the heading.
            int ex = x + cellWidth / 2 - 2 + dx(head.direction) * cellWidth / 4;
            int ey = y + cellHeight / 2 - 2 + dy(head.direction) * cellHeight / 4;
            g.fillRect(ex, ey, 4, 4);
        }
    }
}
