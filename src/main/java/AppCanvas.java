import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen Canvas. Its thread runs the frame loop: input queued from the event thread,
 * GameScene's per-frame update, then a paint. It also holds the screen table (which screens
 * exist, what they load, their menus and where each result leads) and walks it: entering a
 * screen releases and loads resource groups, builds the screen's menu and fades it in.
 */
public final class AppCanvas extends Canvas implements Runnable {

    static AppCanvas instance;
    /** GameScene asks for a full repaint; every frame repaints everything anyway. */
    static boolean redrawAll;

    /** Set by GameScene when the exit screen opens: the MIDlet ends after its fade. */
    boolean closing;

    // ---- strings of the screens (ids free in GameScene/PuzzleGame) ----------------------------
    static final int S_YES = 1, S_NO = 2, S_ON = 3, S_OFF = 4, S_CONTINUE = 5, S_PLAY = 6;
    static final int S_CHALLENGE = 7, S_OPTIONS = 8, S_MORE = 9, S_RECORDS = 10, S_HELP = 11;
    static final int S_ABOUT = 12, S_EXIT = 13, S_TITLE = 14, S_ABOUT_TEXT = 15, S_HELP_KEYS = 16;
    static final int S_HELP_RULES = 17, S_CHOOSE_LANG = 24, S_SOUND_Q = 25, S_DIFFICULTY = 26;
    static final int S_SOUND = 27, S_VIBRATION = 28, S_LANGUAGE = 29, S_RESET = 30, S_RESET_Q = 31;
    static final int S_EXIT_Q = 32, S_PAUSE = 33, S_RESUME = 34, S_RESTART = 35, S_RESTART_Q = 36;
    static final int S_QUIT = 37, S_QUIT_Q = 38, S_OK = 39, S_BACK = 40, S_RETRY = 41, S_MENU = 42;
    static final int S_MORE_TEXT = 44, S_MORE_ERROR = 45, S_MORE_NOLINK = 46;
    // fixed by GameScene: difficulty names, record titles
    static final int S_EASY = 19, S_NORMAL = 20, S_HARD = 21, S_EXPERT = 22;
    static final int S_CLASSIC_REC = 57, S_CHALL_REC = 43;

    // ---- screen table ----------------------------------------------------------------------
    /** Screen kinds: drawn by GameScene, a menu built from ROWS, a black pause. */
    static final int CUSTOM = 0, MENU = 1, BLANK = 2;
    /** Menu types given to setMenuType: a text page, a list, a popup. */
    static final int T_TEXT = 1, T_LIST = 2, T_POPUP = 4;
    /** Targets: none, stay where you are, the screen's next edge, route n is R - n. */
    static final int NONE = -1, STAY = -2, NEXT = -3, R = -100;
    /** Softkey commands: select, back. */
    static final int SK_SELECT = 0, SK_BACK = 5;
    /** Resource groups (loadMenu/releaseResources numbers) as bits. */
    static final int G0 = 1, G2 = 1 << 2, G3 = 1 << 3, G4 = 1 << 4, G7 = 1 << 7, G8 = 1 << 8;
    /** Steps of each group: loadMenu(g, 0 .. GROUP_STEPS[g] - 1). */
    static final int[] GROUP_STEPS = { 1, 0, 48, 4, 2, 0, 0, 1, 10 };

    /** Columns of SCREENS. */
    static final int ID = 0, KIND = 1, DEF = 2, TYPE = 3, TITLE = 4, NEXT_TO = 5, NEXT_CMD = 6, BACK_TO = 7,
            BACK_CMD = 8, COND = 9, ENTER_CMD = 10, GROUPS = 11, STEPS = 12, SOFT = 13;

    /**
     * id, kind, menu definition, menu type, title, next, next command, back, back command,
     * entry condition (false: skipped to next), entry command, groups, loadResources steps,
     * softkey of a custom screen. next is where -2 (and a chosen NEXT row) leads, back where -3
     * and the Back softkey lead; the commands run before the move.
     */
    static final int[][] SCREENS = {
        // start: 20 -> 21 -> 8 -> 7 -> 25 -> 35 -> 26 -> 0
        { 20, CUSTOM, -1, 0, -1, 21, -1, NONE, -1, -1, -1, G4, 0, SK_SELECT },
        { 21, CUSTOM, -1, 0, -1, 8, -1, NONE, -1, -1, -1, G4, 0, SK_SELECT },
        { 8, MENU, 8, T_LIST, S_CHOOSE_LANG, 7, -1, NONE, -1, 39, -1, 0, 0, -1 },
        { 7, MENU, 7, T_POPUP, S_SOUND_Q, 25, -1, NONE, -1, 41, -1, 0, 0, -1 },
        { 25, CUSTOM, -1, 0, -1, 35, -1, NONE, -1, 40, -1, G0 | G3, 0, -1 },
        { 35, CUSTOM, -1, 0, -1, 26, -1, NONE, -1, 40, -1, G0 | G3 | G4, 0, -1 },
        { 26, CUSTOM, -1, 0, -1, 0, -1, NONE, -1, 42, -1, G0 | G3, 0, -1 },
        // main menu and what it opens
        { 0, MENU, 0, T_LIST, S_TITLE, NONE, -1, 16, -1, -1, -1, G0 | G3, 0, -1 },
        { 27, CUSTOM, -1, 0, -1, 0, -1, 0, -1, -1, -1, G0 | G3, 1, -1 },
        { 24, CUSTOM, -1, 0, -1, 0, -1, 0, -1, -1, -1, G0 | G3, 2, -1 },
        { 1, MENU, 1, T_LIST, S_DIFFICULTY, 28, 25, 0, -1, -1, -1, G0 | G3, 0, -1 },
        { 2, MENU, 2, T_TEXT, S_ABOUT, NONE, -1, 0, -1, -1, -1, G0 | G3, 0, -1 },
        { 3, MENU, 3, T_TEXT, S_HELP, NONE, -1, 0, -1, -1, -1, G0 | G3, 0, -1 },
        { 4, MENU, 4, T_LIST, S_OPTIONS, NONE, -1, 0, -1, -1, -1, G0 | G3, 0, -1 },
        { 9, MENU, 9, T_LIST, S_LANGUAGE, 4, -1, 4, -1, -1, -1, G0 | G3, 0, -1 },
        { 6, MENU, 6, T_POPUP, S_RESET_Q, NONE, -1, 4, -1, -1, -1, G0 | G3, 0, -1 },
        { 5, MENU, 5, T_LIST, S_RECORDS, NONE, -1, 0, -1, -1, -1, G0 | G3, 0, -1 },
        { 22, CUSTOM, -1, 0, -1, NONE, -1, 5, -1, -1, -1, G0 | G3 | G8, 0, -1 },
        { 38, CUSTOM, -1, 0, -1, NONE, -1, 5, -1, -1, -1, G0 | G3 | G8, 0, -1 },
        { 37, CUSTOM, -1, 0, -1, 28, 16, NONE, -1, -1, -1, G3 | G7, 0, -1 },
        // play, pause and its pages
        { 28, CUSTOM, -1, 0, -1, NONE, -1, NONE, -1, -1, -1, G2 | G3, 0, -1 },
        { 10, MENU, 10, T_LIST, S_PAUSE, NONE, -1, 28, 10, -1, 15, G2 | G3, 0, -1 },
        { 11, MENU, 3, T_TEXT, S_HELP, NONE, -1, 10, -1, -1, -1, G2 | G3, 0, -1 },
        { 12, MENU, 12, T_POPUP, S_QUIT_Q, NONE, -1, 10, -1, -1, -1, G2 | G3, 0, -1 },
        { 13, MENU, 13, T_POPUP, S_RESTART_Q, NONE, -1, 10, -1, -1, -1, G2 | G3, 0, -1 },
        { 30, CUSTOM, -1, 0, -1, 0, -1, NONE, -1, 46, -1, G3, 0, -1 },
        // exit: 16 -> 23 -> 29 -> 36 -> 33 -> 34
        { 16, MENU, 16, T_POPUP, S_EXIT_Q, NONE, -1, 0, -1, -1, -1, G0 | G3, 0, -1 },
        { 23, CUSTOM, -1, 0, -1, 29, -1, 29, -1, 53, -1, G3, 2, -1 },
        { 29, CUSTOM, -1, 0, -1, 36, -1, NONE, -1, 43, -1, G3, 0, -1 },
        { 36, CUSTOM, -1, 0, -1, 33, -1, NONE, -1, 43, -1, G3 | G4, 0, -1 },
        { 33, BLANK, -1, 0, -1, 34, -1, NONE, -1, -1, -1, 0, 0, -1 },
        { 34, BLANK, -1, 0, -1, NONE, -1, NONE, -1, -1, -1, 0, 0, -1 },
    };

    /** Columns of ROWS. */
    static final int ROW_DEF = 0, ROW = 1, LABEL = 2, CMD = 3, TARGET = 4, ROW_KIND = 5;
    /** Row kinds: a choice, an On/Off choice, plain text. */
    static final int CHOICE = 0, TOGGLE = 1, TEXT = 2;

    /**
     * Menu rows: definition, row, label, command, target, kind. Choosing a row runs its command,
     * then moves to its target (NEXT: the screen's next edge; NONE: stays, as On/Off rows do).
     * Row -1 stands for the rows GameScene makes itself (the language lists). Rows that
     * GameScene always hides are left out; the others it hides as it decides.
     */
    static final int[][] ROWS = {
        { 8, -1, -1, 36, NEXT, CHOICE },
        { 9, -1, -1, 32, NEXT, CHOICE },
        { 7, 0, S_YES, 34, NEXT, CHOICE },
        { 7, 1, S_NO, 35, NEXT, CHOICE },
        { 0, 0, 0, -1, 27, CHOICE },            // label: the info panel's text
        { 0, 1, S_MORE, 2, 24, CHOICE },        // more games, not visited yet
        { 0, 2, S_CONTINUE, 3, 28, CHOICE },
        { 0, 3, S_PLAY, 22, R - 0, CHOICE },
        { 0, 4, S_CHALLENGE, 23, 1, CHOICE },
        { 0, 6, S_OPTIONS, -1, 4, CHOICE },
        { 0, 7, S_MORE, 2, 24, CHOICE },        // more games, visited
        { 0, 9, S_RECORDS, -1, 5, CHOICE },
        { 0, 10, S_HELP, -1, 3, CHOICE },
        { 0, 12, S_ABOUT, -1, 2, CHOICE },
        { 0, 13, S_EXIT, -1, 16, CHOICE },
        { 1, 0, S_EASY, 18, NEXT, CHOICE },
        { 1, 1, S_NORMAL, 19, NEXT, CHOICE },
        { 1, 2, S_HARD, 20, NEXT, CHOICE },
        { 1, 3, S_EXPERT, 21, NEXT, CHOICE },
        { 2, 0, S_ABOUT_TEXT, -1, NONE, TEXT },
        { 3, 0, S_HELP_KEYS, -1, NONE, TEXT },
        { 3, 1, S_HELP_RULES, -1, NONE, TEXT },
        { 4, 0, S_SOUND, 28, NONE, TOGGLE },
        { 4, 2, S_VIBRATION, 30, NONE, TOGGLE },
        { 4, 4, S_LANGUAGE, -1, 9, CHOICE },
        { 4, 5, S_RESET, -1, 6, CHOICE },
        { 6, 0, S_YES, 14, 4, CHOICE },
        { 6, 1, S_NO, -1, 4, CHOICE },
        { 5, 0, S_CLASSIC_REC, 26, 22, CHOICE },
        { 5, 1, S_CHALL_REC, 27, 38, CHOICE },
        { 10, 0, S_RESUME, 10, 28, CHOICE },
        { 10, 1, S_SOUND, 11, NONE, TOGGLE },
        { 10, 3, S_VIBRATION, 12, NONE, TOGGLE },
        { 10, 5, S_RESTART, -1, 13, CHOICE },
        { 10, 6, S_HELP, -1, 11, CHOICE },
        { 10, 7, S_QUIT, -1, 12, CHOICE },
        { 12, 0, S_YES, 4, R - 2, CHOICE },
        { 12, 1, S_NO, -1, 10, CHOICE },
        { 13, 0, S_YES, 24, 28, CHOICE },
        { 13, 1, S_NO, -1, 10, CHOICE },
        { 16, 0, S_YES, 9, 23, CHOICE },
        { 16, 1, S_NO, -1, 0, CHOICE },
    };

    /** Results of custom screens other than -2 and -3: screen, result, target. */
    static final int[][] EXITS = {
        { 28, 5, 10 },      // pause
        { 28, 7, R - 1 },   // level done
        { 28, 8, 37 },      // retry dialog: menu (classic)
        { 28, 9, R - 2 },   // results or retry dialog: menu
        { 37, 17, 0 },      // level select: back
    };

    /** Routes: condition, target when true, target when false. Each condition is asked once. */
    static final int[][] ROUTES = {
        { 52, 28, 37 },         // first run plays level 1 at once, else level select
        { 50, R - 3, STAY },    // false = extra round set up, play goes on
        { 51, 37, 1 },          // classic to level select, challenge to its menu
        { 55, 37, 30 },         // next level, or the game is complete
    };

    /** Softkey labels: command, string. */
    static final int[][] SOFTKEY_LABELS = {
        { 0, S_OK }, { 1, S_OK }, { 2, S_RETRY }, { 5, S_BACK }, { 7, S_MENU }, { 9, S_PAUSE },
    };

    // ---- input events queued for the frame thread ----------------------------------------------
    private static final int KEY_PRESS = 0, KEY_RELEASE = 1, KEY_REPEAT = 2, POINTER_PRESS = 4,
            POINTER_RELEASE = 5, HIDE = 6, SHOW = 7;
    /** Paint modes: the screen, a transition over it, the loading bar. */
    private static final int PAINT_SCREEN = 0, PAINT_FADE = 1, PAINT_WIPE = 2;
    /** Frame length in ms. */
    private static final int FRAME = 40;

    private final DCCoil midlet;
    private GameScene scene;
    private final Vector events = new Vector();
    /** Keys pressed on the current screen: only their releases are delivered. */
    private final Vector held = new Vector();
    /** The pointer was pressed on the current screen. */
    private boolean pointerHeld;
    private volatile boolean running;
    private boolean exitRequested;

    /** Current screen id, -1 before the first (tests read it); its row of SCREENS; its menu. */
    int cur = -1;
    private int[] screen;
    private Menu menu;
    /** ms since the current screen opened. */
    private int elapsed;
    /** Groups now loaded, as bits. */
    private int loaded;

    private int paintMode;
    private int fadeFlags;
    private int fadeFrom;
    private int fadeTo;
    private int fadePhase;
    private boolean ripple;
    private int wipePercent;

    AppCanvas(DCCoil midlet) {
        this.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
    }

    /** Starts the frame loop for scene. */
    void start(GameScene gameScene) {
        scene = gameScene;
        running = true;
        new Thread(this).start();
    }

    /** Stops the frame loop. */
    void stop() {
        running = false;
    }

    /** Asks for a repaint, softkeys included. */
    public void refresh() {
        repaint();
    }

    /** Opens url with the platform; false when that fails. */
    static boolean openLink(String url) {
        try {
            if (instance.midlet.platformRequest(url)) {
                // The platform opens it only once the MIDlet has ended.
                instance.exitRequested = true;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void run() {
        go(20, -1, -1);
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frame((int) (now - last));
            last = now;
            if (running) {
                paintNow();
            }
            long spent = System.currentTimeMillis() - now;
            try {
                Thread.sleep(Math.max(5, FRAME - spent));
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: the queued input, GameScene's update of the screen, the menu's choice. */
    private void frame(int dt) {
        elapsed += dt;
        while (running && !events.isEmpty()) {
            int[] e = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            input(e);
        }
        if (exitRequested) {
            exitRequested = false;
            go(34, -1, -1);
        }
        if (!running) {
            return;
        }
        int r = scene.updateScreen(cur, dt);
        if (r == -1) {
            if (screen[KIND] == BLANK) {
                if (elapsed >= GameScene.getTimeout(cur)) {
                    result(-2);
                }
            } else if (menu != null) {
                int[] selection = menu.update(dt);
                if (selection != null && selection[0] == 0) {
                    chosen(selection[1]);
                }
            }
        } else if (r != 0) {
            result(r);
        }
    }

    /** A result of GameScene's update: -2 next, -3 back, others by EXITS. */
    private void result(int r) {
        if (r == -2) {
            go(screen[NEXT_TO], screen[NEXT_CMD], -1);
        } else if (r == -3) {
            go(screen[BACK_TO], screen[BACK_CMD], -1);
        } else {
            for (int i = 0; i < EXITS.length; i++) {
                if (EXITS[i][0] == cur && EXITS[i][1] == r) {
                    go(EXITS[i][2], -1, -1);
                    return;
                }
            }
        }
    }

    /** The menu reported command: Back leaves, else the selected row's command and target. */
    private void chosen(int command) {
        if (command == SK_BACK) {
            back();
            return;
        }
        int[] row = row(screen[DEF], menu.selectedIndex);
        if (row == null || row[ROW_KIND] == TEXT) {
            return;
        }
        if (row[TARGET] == NEXT) {
            go(screen[NEXT_TO], command, screen[NEXT_CMD]);
        } else if (row[TARGET] == NONE) {
            if (command >= 0) {
                scene.addMenuAction(command);
            }
        } else {
            go(row[TARGET], command, -1);
        }
    }

    private void back() {
        if (screen[BACK_TO] != NONE) {
            go(screen[BACK_TO], screen[BACK_CMD], -1);
        }
    }

    /**
     * Runs the commands (while the old menu is still GameScene's active menu), then resolves
     * target through routes, canEnter and entry conditions, and enters the screen it leads to.
     */
    private void go(int target, int commandA, int commandB) {
        if (commandA >= 0) {
            scene.addMenuAction(commandA);
        }
        if (commandB >= 0) {
            scene.addMenuAction(commandB);
        }
        int t = target;
        while (true) {
            if (t <= R) {
                int[] route = ROUTES[R - t];
                t = scene.isCommandEnabled(route[0]) ? route[1] : route[2];
            } else if (t < 0) {
                return;
            } else if (!GameScene.canEnter(t)) {
                return;
            } else {
                int[] s = find(t);
                if (s[COND] >= 0 && !scene.isCommandEnabled(s[COND])) {
                    t = s[NEXT_TO];
                } else {
                    enter(s);
                    return;
                }
            }
        }
    }

    /** Enters screen s: fade out, release and load groups, build the menu, onCommand, fade in. */
    private void enter(int[] s) {
        int from = cur;
        int to = s[ID];
        ripple = from >= 0 && GameScene.usesRipple(from, to);
        if (from >= 0) {
            transition(0, from, to);
        }
        // From here until the new screen is set up, paints show the loading bar.
        wipePercent = 0;
        paintMode = PAINT_WIPE;
        Platform.refreshScreen();
        if (s[SOFT] >= 0) {
            Platform.setCommand(s[SOFT], 0);
        }
        for (int g = 0; g < GROUP_STEPS.length; g++) {
            if ((loaded & 1 << g) != 0 && (s[GROUPS] & 1 << g) == 0 && g != 3) {
                scene.releaseResources(g);
                loaded &= ~(1 << g);
            }
        }
        int total = s[STEPS];
        for (int g = 0; g < GROUP_STEPS.length; g++) {
            if ((s[GROUPS] & 1 << g) != 0 && (loaded & 1 << g) == 0) {
                total += GROUP_STEPS[g];
            }
        }
        int done = 0;
        for (int g = 0; g < GROUP_STEPS.length; g++) {
            if ((s[GROUPS] & 1 << g) != 0 && (loaded & 1 << g) == 0) {
                for (int step = 0; step < GROUP_STEPS[g]; step++) {
                    scene.loadMenu(g, step);
                    wipe(++done * 100 / total);
                }
                loaded |= 1 << g;
            }
        }
        for (int step = 1; step <= s[STEPS]; step++) {
            scene.loadResources(to, step);
            wipe(++done * 100 / total);
        }
        if (menu != null) {
            menu.dispose();
        }
        menu = s[KIND] == MENU ? buildMenu(s) : null;
        cur = to;
        screen = s;
        elapsed = 0;
        // Keys and taps from before the new screen do not reach it.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (((int[]) events.elementAt(i))[0] < HIDE) {
                events.removeElementAt(i);
            }
        }
        held.removeAllElements();
        pointerHeld = false;
        if (menu != null) {
            menu.activate();
        }
        scene.onCommand(from, to, menu);
        if (s[ENTER_CMD] >= 0) {
            scene.addMenuAction(s[ENTER_CMD]);
        }
        scene.skipNextFrame();
        transition(1, from, to);
        if (to == 34 && closing) {
            running = false;
            midlet.exit();
        }
    }

    /** Builds the menu of screen s from ROWS through GameScene's menu callbacks. */
    private Menu buildMenu(int[] s) {
        int def = s[DEF];
        Menu m = new Menu();
        int count = 0;
        for (int i = 0; i < ROWS.length; i++) {
            if (ROWS[i][ROW_DEF] == def && ROWS[i][ROW] + 1 > count) {
                count = ROWS[i][ROW] + 1;
            }
        }
        scene.addMenuItem(def, m, 1, count, 3);
        GameScene.setMenuType(m, s[TYPE]);
        scene.applyMenuItem(def, m, 1);
        String title = scene.getLabel(def, s[TITLE], -1);
        if (def == 0) {
            GameScene.setMenuImage(m, title, null, 0);
        } else {
            scene.setMenuText(m, title, null, 0);
        }
        String[] onOff = { Platform.getString(S_OFF), Platform.getString(S_ON) };
        for (int i = 0; i < ROWS.length; i++) {
            int[] r = ROWS[i];
            if (r[ROW_DEF] != def || r[ROW] < 0) {
                continue;
            }
            String text = scene.getLabel(def, r[LABEL], r[ROW]);
            if (r[ROW_KIND] == TOGGLE) {
                scene.addMenuButton(def, m, r[ROW], text, null, null, onOff, null, null, r[CMD]);
            } else if (r[ROW_KIND] == TEXT) {
                scene.addMenuRow(def, m, r[ROW], 1, text, null, null, r[CMD]);
            } else {
                scene.addMenuRow(def, m, r[ROW], 0, text, null, null, r[CMD]);
            }
        }
        scene.applyMenuItem(def, m, 2);
        // The softkeys: Back alone on a text page, else Select, and Back where the screen has one.
        if (s[TYPE] == T_TEXT) {
            scene.setMenuCommand(m, SK_BACK, 0);
        } else {
            scene.setMenuCommand(m, SK_SELECT, 0);
            if (s[BACK_TO] != NONE) {
                scene.setMenuCommand(m, SK_BACK, 1);
            }
        }
        scene.layoutMenu(m);
        return m;
    }

    /** Fades (flags 0) or reveals (flags 1) the current screen, phase 0 to 400. */
    private void transition(int flags, int from, int to) {
        int step = scene.getTunable(2);
        fadeFlags = flags;
        fadeFrom = from;
        fadeTo = to;
        for (int phase = 0; phase <= 400; phase += step) {
            fadePhase = phase;
            paintMode = PAINT_FADE;
            paintNow();
            pause(20);
        }
        paintMode = PAINT_SCREEN;
    }

    /** Shows the loading bar at percent. */
    private void wipe(int percent) {
        wipePercent = percent;
        paintNow();
    }

    private void paintNow() {
        repaint();
        serviceRepaints();
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        Platform.getPainter().setGraphics(g);
        if (paintMode == PAINT_WIPE) {
            scene.drawWipe(g, wipePercent);
            g.setClip(0, 0, w, h);
            return;
        }
        if (screen == null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        scene.paintScreen(cur, g);
        g.setClip(0, 0, w, h);
        if (menu != null) {
            Platform.getPainter().setGraphics(g);
            scene.paintMenu(cur, g, menu);
            g.setClip(0, 0, w, h);
        }
        paintSoftkeys(g, w, h);
        if (paintMode == PAINT_FADE) {
            Platform.getPainter().setGraphics(g);
            if (ripple) {
                scene.drawRipple(fadeFlags, fadeFrom, fadePhase);
            } else {
                scene.drawFade(fadeFlags, fadeFrom, fadeTo, fadePhase, g);
            }
            g.setClip(0, 0, w, h);
        }
        redrawAll = false;
    }

    /** The labels of the softkey commands in a band at the bottom: first left, second right. */
    private void paintSoftkeys(Graphics g, int w, int h) {
        if (Platform.softkeyCount == 0) {
            return;
        }
        int band = Platform.softkeyHeight();
        Font font = Font.getDefaultFont();
        g.setColor(0x202020);
        g.fillRect(0, h - band, w, band);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(label(Platform.softkeys[0]), 3, h - band + 2, Graphics.LEFT | Graphics.TOP);
        if (Platform.softkeyCount > 1) {
            g.drawString(label(Platform.softkeys[1]), w - 3, h - band + 2, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /** Label of a softkey command. */
    private static String label(int command) {
        if (Platform.softkeyLabel != null && command == Platform.softkeyLabel[0]) {
            return Platform.getString(Platform.softkeyLabel[1]);
        }
        for (int i = 0; i < SOFTKEY_LABELS.length; i++) {
            if (SOFTKEY_LABELS[i][0] == command) {
                return Platform.getString(SOFTKEY_LABELS[i][1]);
            }
        }
        return "";
    }

    /** Handles one queued event on the frame thread. */
    private void input(int[] e) {
        if (e[0] == HIDE) {
            scene.setRefreshing(true);
            return;
        }
        if (e[0] == SHOW) {
            scene.setRefreshing(false);
            scene.requestResume();
            return;
        }
        // Input is ignored for the screen's first getTimeout ms.
        if (elapsed < GameScene.getTimeout(cur)) {
            return;
        }
        if (e[0] == POINTER_PRESS || e[0] == POINTER_RELEASE) {
            if (e[0] == POINTER_PRESS || pointerHeld) {
                pointerHeld = e[0] == POINTER_PRESS;
                pointer(e[1], e[2], e[0] == POINTER_PRESS ? 0 : 1);
            }
            return;
        }
        int key = e[1];
        int kind = e[0];
        Integer k = new Integer(key);
        if (kind == KEY_PRESS) {
            held.addElement(k);
        } else if (!held.contains(k)) {
            return;
        } else if (kind == KEY_RELEASE) {
            held.removeElement(k);
        }
        if (key == -6 || key == -7) {
            if (kind == KEY_PRESS) {
                softkey(key == -6 ? 0 : 1);
            }
            return;
        }
        if (kind == KEY_REPEAT) {
            if (!GameScene.allowsRepeat(cur)) {
                return;
            }
            kind = KEY_PRESS;
        }
        if (menu != null) {
            menu.keyEvent(key, kind);
        }
        scene.onKeyEvent(cur, key, kind);
    }

    /** Softkey slot pressed: its command goes to the menu and GameScene; Back on a menu leaves. */
    private void softkey(int slot) {
        if (slot >= Platform.softkeyCount) {
            return;
        }
        int command = Platform.softkeys[slot];
        if (menu != null && command == SK_BACK) {
            scene.onKeyEvent(cur, command, 3);
            back();
            return;
        }
        if (menu != null) {
            menu.keyEvent(command, 3);
        }
        scene.onKeyEvent(cur, command, 3);
    }

    /** A tap on the softkey band is that softkey; others go to the menu, then GameScene. */
    private void pointer(int x, int y, int type) {
        if (Platform.softkeyCount > 0 && y >= getHeight() - Platform.softkeyHeight()) {
            if (type == 0) {
                softkey(x < getWidth() >> 1 ? 0 : 1);
            }
            return;
        }
        if (menu != null) {
            menu.pointerEvent(x, y, type);
        }
        scene.onPointerEvent(cur, x, y, type);
    }

    private static int[] find(int id) {
        for (int i = 0; i < SCREENS.length; i++) {
            if (SCREENS[i][ID] == id) {
                return SCREENS[i];
            }
        }
        return null;
    }

    /** The ROWS entry of definition def for row (or its "any row" entry). */
    private static int[] row(int def, int row) {
        for (int i = 0; i < ROWS.length; i++) {
            if (ROWS[i][ROW_DEF] == def && (ROWS[i][ROW] == row || ROWS[i][ROW] == -1)) {
                return ROWS[i];
            }
        }
        return null;
    }

    protected void keyPressed(int keyCode) {
        events.addElement(new int[] { KEY_PRESS, keyCode });
    }

    protected void keyReleased(int keyCode) {
        events.addElement(new int[] { KEY_RELEASE, keyCode });
    }

    protected void keyRepeated(int keyCode) {
        events.addElement(new int[] { KEY_REPEAT, keyCode });
    }

    protected void pointerPressed(int x, int y) {
        events.addElement(new int[] { POINTER_PRESS, x, y });
    }

    protected void pointerReleased(int x, int y) {
        events.addElement(new int[] { POINTER_RELEASE, x, y });
    }

    protected void hideNotify() {
        events.addElement(new int[] { HIDE });
    }

    protected void showNotify() {
        events.addElement(new int[] { SHOW });
    }
}
