/**
 * A rival coil on the helper stage of levels 4, 8, 12 and 16. It moves on its own copy of the
 * stage, one cell per step, and can be cut into pieces by the player. States: 0 dormant at its
 * start, 1 withdrawing after the intro, 2 intro run, 3 waiting, 4 going for a goal, 5 stunned,
 * 6 attacking the player.
 */
public final class Helper {

    /** A piece shorter than this is defeated */
    static final int MIN_CELLS = 3;

    private int columns;
    private int rows;
    private int capacity;

    /** Copy of the current stage, row-major, and the goal marks on it */
    private int[] cells;
    private boolean[] marks;

    /** Body cells packed as y * columns + x, head first */
    private int[] body = new int[0];

    /** Head cell and heading */
    private final CursorPos pos = new CursorPos();

    private int startX;
    private int startY;
    private int startDir;

    private int index;
    private int state;
    private int stateTime;
    private boolean active;

    private int speed;
    private int delay;
    private int range;
    private int config;
    private int path;
    private int skill;
    private int mode;
    /**
     * Used until configure sets the real step time.
     */
    private int stepTime = 200;

    /** Planned cells, and the next one to enter */
    private int[] route;
    private int routeLen;
    private int routePos;

    /** Scratch tables of the route search */
    private int[] prev;
    private int[] queue;
    private boolean[] blocked;

    private int targetX = -1;
    private int targetY = -1;
    private int forcedX = -1;
    private int forcedY = -1;

    private Player player;
    private Helper[] peers;
    private boolean[] linked;

    private int moveTimer;
    private int steps;
    private int action = -1;
    private boolean arrived;
    private boolean pushing;
    private boolean moved;
    private boolean changed;
    private boolean escaped;
    private boolean attacking;

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setRange(int range) {
        this.range = range;
    }

    /** Sizes the stage copy; totalCells is the length of a whole coil */
    public void init(int totalCells, int columns, int rows, int cellW, int cellH) {
        this.columns = columns;
        this.rows = rows;
        // Every setState(0) makes a body this long.
        capacity = totalCells;
        // Route, prev and queue hold one entry per cell, enough for a route or search that visits
        // every cell once.
        int n = columns * rows;
        cells = new int[n];
        marks = new boolean[n];
        route = new int[n];
        prev = new int[n];
        queue = new int[n];
        blocked = new boolean[n];
    }

    /** Number of helper slots (peers) */
    public void setGroupSize(int n) {
        peers = new Helper[n];
    }

    public void setLinkCount(int n) {
        linked = new boolean[n];
    }

    /** Start cell and heading, used by setState(0) */
    public void setStart(int x, int y, int direction) {
        startX = x;
        startY = y;
        startDir = direction;
    }

    /** Milliseconds per cell: the helper speed, or the player's when it is 0 */
    public void configure(int playerStepTime, int config) {
        this.config = config;
        stepTime = speed > 0 ? speed : playerStepTime;
    }

    /** Length of the intro run in cells */
    public void setPath(int path) {
        this.path = path;
    }

    /** Chance in percent to take the planned step (0 = always) */
    public void setSkill(int skill) {
        this.skill = skill;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** Enters a state; 0 puts the whole coil back on its start cell and makes it active */
    public void setState(int state) {
        if (state == 1 && attacking) {
            // a helper that met the player in its intro goes on attacking
            state = 6;
        }
        this.state = state;
        stateTime = 0;
        steps = 0;
        moveTimer = 0;
        if (state == 0) {
            // The whole coil starts stacked on the start cell and unfolds one cell per step as the
            // head moves.
            body = new int[capacity];
            for (int i = 0; i < capacity; i++) {
                body[i] = startY * columns + startX;
            }
            pos.x = startX;
            pos.y = startY;
            pos.direction = startDir;
            active = true;
            escaped = false;
            attacking = false;
            clearFlags();
        }
        // Only waiting (state 3) keeps its route and forced cell; every other state plans afresh.
        if (state != 3) {
            routeLen = 0;
            forcedX = -1;
        }
        changed = true;
    }

    public int getState() {
        return state;
    }

    /** The state the helper is drawn in */
    public int getAnimState() {
        return state;
    }

    public boolean isActive() {
        return active;
    }

    /** Puts the helper in play or takes it out */
    public void setVisible(boolean visible) {
        if (!visible) {
            // the player keeps this array for its contact test: a removed helper takes no cell
            for (int i = 0; i < body.length; i++) {
                body[i] = -1;
            }
        }
        active = visible;
        changed = true;
    }

    /** Takes the player's head as the cell to chase */
    public void follow(Player player) {
        this.player = player;
        CursorPos head = player.getPosition();
        targetX = head.x;
        targetY = head.y;
    }

    public void setCell(int x, int y, int cell) {
        int c = y * columns + x;
        cells[c] = cell;
        // A goal mark survives only on a SPECIAL cell; writing any other code clears it.
        if (cell != LevelMap.SPECIAL) {
            marks[c] = false;
        }
    }

    /** Marks a goal cell (code 14) */
    public void markCell(int x, int y) {
        marks[y * columns + x] = true;
    }

    /**
     * Runs the step timer and moves one cell when a step is due.
     *
     * @return true when the body moved or changed since it was last reported
     */
    public boolean advance(int dt) {
        arrived = false;
        pushing = false;
        moved = false;
        if (active && isMoving()) {
            moveTimer += dt;
            // At most one step per call; the excess time is carried, e.g. stepTime 200 and dt 250
            // step once and keep 50.
            if (moveTimer >= stepTime) {
                moveTimer -= stepTime;
                step();
            }
        }
        // A change is reported once, then cleared until the body changes again.
        if (changed) {
            changed = false;
            return true;
        }
        return false;
    }

    /**
     * Per-frame update after the player moved: runs the state timers.
     *
     * @return the action of this frame: -1 none, 5 item, 6 chain, 14 breakable block ahead,
     *         17 the head met the player's head
     */
    public int update(Player player, Helper[] helpers, LevelMap map, int dt) {
        this.player = player;
        stateTime += dt;
        switch (state) {
            case 2:
                // After introLength steps the helper is escaped, and isMoving turns false.
                if (steps >= introLength()) {
                    escaped = true;
                }
                break;
            case 4:
                if (arrived || steps >= runLength()) {
                    setState(3);
                }
                break;
            case 5:
                // Without a delay the stun lasts 1000 ms.
                if (stateTime >= (delay > 0 ? delay : 1000)) {
                    setState(3);
                }
                break;
            case 6:
                if (steps >= runLength()) {
                    retreat();
                }
                break;
            default:
                break;
        }
        // The action is reported once; the next frame starts at -1.
        int a = action;
        action = -1;
        return a;
    }

    /** Checks the route again after the map changed */
    public void update(Player player) {
        this.player = player;
        // Blocks count as passable here, so a breakable or pushable cell ahead keeps the route.
        if (routePos < routeLen && !isFree(route[routePos], true)) {
            routeLen = 0;
        }
    }

    /** Moving on its own: intro run, going for a goal or attacking */
    public boolean isMoving() {
        return state == 2 && !escaped || state == 4 || state == 6;
    }

    /** Heads for (x, y) next */
    public void moveTo(int x, int y) {
        forcedX = x;
        forcedY = y;
        routeLen = 0;
    }

    /** The head cell where a touch stops the helper instead of cutting it */
    public CursorPos getGridPosition() {
        return pos;
    }

    /**
     * Cuts the body at (x, y). The helper keeps the cells before the cut.
     *
     * @return the cells after the cut, head first
     */
    public int[] split(int x, int y) {
        int c = y * columns + x;
        int n = body.length;
        int i = 1;
        // The search starts at 1, so the head cell can never be cut; a cell not in the body
        // returns an empty part.
        while (i < n && body[i] != c) {
            i++;
        }
        if (i >= n) {
            return new int[0];
        }
        // Example: body [a, b, c, d, e] cut at c keeps [a, b] and returns [d, e]; the cut cell
        // itself is dropped.
        int[] tail = new int[n - i - 1];
        System.arraycopy(body, i + 1, tail, 0, tail.length);
        int[] head = new int[i];
        System.arraycopy(body, 0, head, 0, i);
        body = head;
        routeLen = 0;
        changed = true;
        return tail;
    }

    /** Takes a cut-off part as its body */
    public void assign(int[] part) {
        body = part;
        if (part.length > 0) {
            pos.x = part[0] % columns;
            pos.y = part[0] / columns;
            if (part.length > 1 && part[1] != part[0]) {
                int bx = part[1] % columns;
                int by = part[1] / columns;
                // The heading points away from the second cell; when the first two cells are equal
                // (a stacked coil) the old heading stays.
                pos.direction = by > pos.y ? 0 : by < pos.y ? 1 : bx > pos.x ? 3 : 2;
            }
        }
        escaped = false;
        attacking = false;
        clearFlags();
        changed = true;
    }

    /** Body cells packed as y * columns + x, head first */
    public int[] getData() {
        return body;
    }

    /** True when this piece is long enough to live on */
    public boolean accepts(int[] other) {
        // Judged on this helper's own length; below MIN_CELLS it is also taken out of play.
        if (body.length < MIN_CELLS) {
            // a rejected part stays out of play
            setVisible(false);
            return false;
        }
        return true;
    }

    /** Drops the route, the arrival and the goal marks */
    public void reset() {
        routeLen = 0;
        forcedX = -1;
        arrived = false;
        for (int i = 0; i < marks.length; i++) {
            marks[i] = false;
        }
    }

    /** Plans a route: to the forced cell, else the nearest goal, else the player's head */
    public void plan(Player player, LevelMap map, boolean fallback) {
        this.player = player;
        findRoute();
        if (routeLen == 0 && fallback) {
            wander();
        }
    }

    public void link(Helper other, int slot) {
        peers[slot] = other;
    }

    public void unlink(int slot) {
        peers[slot] = null;
    }

    /** Whether the body of the helper in slot blocks this one */
    public void setLinked(int slot, boolean on) {
        linked[slot] = on;
    }

    /** Ends the current run */
    public void stop() {
        arrived = false;
        routeLen = 0;
        forcedX = -1;
    }

    /** The head reached the end of its route this frame */
    public boolean hasArrived() {
        return arrived;
    }

    /** The head pushes the block in front of it this frame */
    public boolean isPushing() {
        return pushing;
    }

    /** Head cell and heading */
    public CursorPos getPosition() {
        return pos;
    }

    /** The helper broke a block: it loses its last cell */
    public void hit() {
        // An empty body is left as it is.
        if (body.length > 0) {
            int[] b = new int[body.length - 1];
            System.arraycopy(body, 0, b, 0, b.length);
            body = b;
            changed = true;
        }
    }

    /** The player may take the head cell when the helper ran into him */
    public boolean canSwitch() {
        return state == 4 || state == 6;
    }

    /** The intro run is over */
    public boolean isEscaped() {
        return escaped;
    }

    /** Too short to live on */
    public boolean isDefeated() {
        return body.length < MIN_CELLS;
    }

    public boolean isAttacking() {
        return state == 6;
    }

    /** The helper moved this frame */
    public boolean hasMoved() {
        return moved;
    }

    /** Stops attacking and waits */
    public void retreat() {
        setState(3);
    }

    private void clearFlags() {
        routeLen = 0;
        forcedX = -1;
        arrived = false;
        pushing = false;
        moved = false;
        action = -1;
        steps = 0;
        moveTimer = 0;
    }

    private int introLength() {
        // Without a set path the intro run is as long as a normal run.
        return path > 0 ? path : runLength();
    }

    private int runLength() {
        // 8 cells when no range is set.
        return range > 0 ? range : 8;
    }

    /** Moves one cell along the route, or acts on what is in the way */
    private void step() {
        steps++;
        // The intro and the attack plan anew on every step; the other states only once the route
        // is used up.
        if (state == 2 || state == 6 || routePos >= routeLen) {
            if (state == 2) {
                wander();
            } else {
                findRoute();
                if (routeLen == 0) {
                    wander();
                }
            }
        }
        if (routePos >= routeLen) {
            return;
        }
        // Example: with skill 70, a roll of 71 to 100 swaps the planned step for a random free
        // neighbour.
        if (skill > 0 && RandomUtil.between(1, 100) > skill) {
            wander();
            if (routeLen == 0) {
                return;
            }
        }
        int next = route[routePos];
        int nx = next % columns;
        int ny = next / columns;
        // The heading is set even when the step below is refused, so the helper faces what stops
        // it.
        pos.direction = ny < pos.y ? 0 : ny > pos.y ? 1 : nx > pos.x ? 2 : 3;
        if (player != null) {
            CursorPos head = player.getPosition();
            // The head does not enter the player's head cell; the contact is reported as action 17
            // instead.
            if (head.x == nx && head.y == ny) {
                // head to head with the player
                action = 17;
                if (state == 2) {
                    // setState(1) turns this into the attack state 6 after the intro.
                    attacking = true;
                }
                return;
            }
        }
        int code = cells[next];
        // Breakable and pushable blocks stop the step; the caller acts on action 14 or the pushing
        // flag.
        if (code == LevelMap.BREAKABLE) {
            action = 14;
            return;
        }
        if (code == LevelMap.PUSHABLE) {
            pushing = true;
            return;
        }
        if (!isFree(next, false)) {
            routeLen = 0;
            return;
        }
        // Each cell takes the one before it and the head takes the new cell, so the length stays
        // the same and the old tail cell is freed.
        for (int i = body.length - 1; i > 0; i--) {
            body[i] = body[i - 1];
        }
        if (body.length > 0) {
            body[0] = next;
        }
        pos.x = nx;
        pos.y = ny;
        routePos++;
        // The code was read before the move, so the item under the new head cell is reported.
        if (code == LevelMap.ITEM || code == LevelMap.BIG_ITEM || code == LevelMap.SPECIAL) {
            action = 5;
        } else if (code == LevelMap.CHAIN) {
            action = 6;
        }
        // Reaching the end of the route also ends a moveTo.
        if (routePos >= routeLen) {
            arrived = true;
            forcedX = -1;
        }
        moved = true;
        changed = true;
    }

    /** Cells the helper may enter (breakable and pushable blocks count when acting is allowed) */
    private static boolean isPassable(int code, boolean acting) {
        switch (code) {
            case LevelMap.FLOOR:
            case LevelMap.ITEM:
            case LevelMap.BIG_ITEM:
            case LevelMap.CHAIN:
            case LevelMap.RAIL:
            case LevelMap.SWITCH:
            case LevelMap.SPECIAL:
            case LevelMap.NEST:
                return true;
            case LevelMap.BREAKABLE:
            case LevelMap.PUSHABLE:
                return acting;
            default:
                return false;
        }
    }

    private boolean isFree(int c, boolean acting) {
        fillBlocked();
        return isPassable(cells[c], acting) && !blocked[c];
    }

    /** Marks the cells taken by this body (but its tail), linked peers and the player's body */
    private void fillBlocked() {
        for (int i = 0; i < blocked.length; i++) {
            blocked[i] = false;
        }
        // The tail cell is left free because it moves away on the same step the head moves in.
        for (int i = 0; i < body.length - 1; i++) {
            blocked[body[i]] = true;
        }
        if (peers != null) {
            for (int j = 0; j < peers.length; j++) {
                // Inactive peers are skipped, which also keeps their -1 cells from being used as
                // an index.
                if (j != index && peers[j] != null && linked[j] && peers[j].active) {
                    int[] b = peers[j].body;
                    for (int i = 0; i < b.length; i++) {
                        blocked[b[i]] = true;
                    }
                }
            }
        }
        if (player != null) {
            int n = player.getSegmentCount();
            // The player's head (cell 0) stays free, so the route can reach it and a head-to-head
            // meeting is found.
            for (int i = 1; i < n; i++) {
                CursorPos p = player.getCellAt(i);
                if (p.x >= 0 && p.y >= 0 && p.x < columns && p.y < rows) {
                    blocked[p.y * columns + p.x] = true;
                }
            }
        }
    }

    /** Breadth-first search from the head to the forced cell, a goal or the player's head */
    private void findRoute() {
        routeLen = 0;
        routePos = 0;
        if (body.length == 0) {
            return;
        }
        fillBlocked();
        boolean goals = false;
        // Goal marks are ignored while a forced cell is set or while attacking.
        if (forcedX == -1 && state != 6) {
            for (int i = 0; i < marks.length; i++) {
                if (marks[i]) {
                    goals = true;
                    break;
                }
            }
        }
        int goal = -1;
        if (forcedX != -1) {
            goal = forcedY * columns + forcedX;
        } else if (!goals && targetX != -1) {
            goal = targetY * columns + targetX;
        }
        if (!goals && goal == -1) {
            return;
        }
        // -2 is unvisited, -1 marks the start; each cell enters the queue at most once.
        for (int i = 0; i < prev.length; i++) {
            prev[i] = -2;
        }
        int start = body[0];
        prev[start] = -1;
        queue[0] = start;
        int head = 0;
        int tail = 1;
        int found = -1;
        while (head < tail) {
            int c = queue[head++];
            // The start cell never counts as its own goal.
            if (c != start && (goals ? marks[c] : c == goal)) {
                found = c;
                break;
            }
            int cx = c % columns;
            int cy = c / columns;
            for (int d = 0; d < 4; d++) {
                int nx = cx + (d == 2 ? 1 : d == 3 ? -1 : 0);
                int ny = cy + (d == 1 ? 1 : d == 0 ? -1 : 0);
                if (nx < 0 || ny < 0 || nx >= columns || ny >= rows) {
                    continue;
                }
                int n = ny * columns + nx;
                if (prev[n] != -2) {
                    continue;
                }
                // the player's head is a goal even though the player stands there
                if (n != goal && (blocked[n] || !isPassable(cells[n], true))) {
                    continue;
                }
                prev[n] = c;
                queue[tail++] = n;
            }
        }
        if (found == -1) {
            return;
        }
        // The path is walked back twice: once to count it, then to fill the route from its end, so
        // route[0] is the first step.
        int len = 0;
        for (int c = found; c != start; c = prev[c]) {
            len++;
        }
        int k = len;
        for (int c = found; c != start; c = prev[c]) {
            // Example: start S reaching F through A and B gives route [A, B, F] with length 3.
            route[--k] = c;
        }
        routeLen = len;
    }

    /** Takes one free neighbour: straight ahead if it can, never back into its own body */
    private void wander() {
        routeLen = 0;
        routePos = 0;
        if (body.length == 0) {
            return;
        }
        fillBlocked();
        int free = 0;
        int ahead = -1;
        int[] options = new int[4];
        for (int d = 0; d < 4; d++) {
            int nx = pos.x + (d == 2 ? 1 : d == 3 ? -1 : 0);
            int ny = pos.y + (d == 1 ? 1 : d == 0 ? -1 : 0);
            if (nx < 0 || ny < 0 || nx >= columns || ny >= rows) {
                continue;
            }
            int n = ny * columns + nx;
            // Unlike the search, wandering never steps onto breakable or pushable blocks.
            if (!blocked[n] && isPassable(cells[n], false)) {
                options[free++] = n;
                if (d == pos.direction) {
                    ahead = n;
                }
            }
        }
        if (free == 0) {
            return;
        }
        // The intro always keeps straight on when it can; otherwise straight on wins 3 rolls of 4,
        // and the fourth picks any free neighbour, possibly the one ahead.
        route[0] = ahead != -1 && (state == 2 || RandomUtil.between(0, 3) != 0)
                ? ahead : options[RandomUtil.between(0, free - 1)];
        routeLen = 1;
    }
}
