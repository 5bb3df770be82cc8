/**
 * The game's info page, set up from JAD properties: DCCoil-Info-Text (label of the main menu's
 * first row), DCCoil-Info-Page (the page text), DCCoil-Info-Options (the option numbers that are
 * on, e.g. "2,3,5"), DCCoil-Info-Choice (label of a second choice that switches to mode 4) and
 * DCCoil-Info-Mode (the starting mode). With none set the panel is off: no text, no options,
 * and update() ends at once.
 */
public final class InfoPanel {

    private static InfoPanel instance;

    /** The page is shown and takes input. */
    public boolean visible;
    /** Never set: the page takes input whenever it is visible. */
    public boolean busy;
    /** The page, or null before start(). */
    public Menu menu;

    private int mode;
    /** A choice ended the page; the next update shows it afresh. */
    private boolean chosen;
    private final String text;
    private final String page;
    private final String options;
    private final String choice;

    public static InfoPanel getInstance() {
        // Made on first use, so the JAD properties are read only once.
        if (instance == null) {
            instance = new InfoPanel();
        }
        return instance;
    }

    private InfoPanel() {
        text = Platform.getJadProperty("DCCoil-Info-Text");
        page = Platform.getJadProperty("DCCoil-Info-Page");
        options = Platform.getJadProperty("DCCoil-Info-Options");
        choice = Platform.getJadProperty("DCCoil-Info-Choice");
        String m = Platform.getJadProperty("DCCoil-Info-Mode");
        // A missing or blank property leaves mode 0; text that is not a number makes parseInt
        // throw NumberFormatException.
        if (m != null && m.trim().length() > 0) {
            mode = Integer.parseInt(m.trim());
        }
    }

    /** 4 = the mode in which no progress is saved. */
    public int getMode() {
        return mode;
    }

    /** Whether option n is listed in DCCoil-Info-Options. */
    public boolean option(int n) {
        return options != null && options.indexOf(String.valueOf(n)) >= 0;
    }

    /** Label of the main menu's first row, or null (row hidden). */
    public String getText() {
        return text;
    }

    /** Builds the page: its text, a "continue" row (result 1) and the optional choice (result 4). */
    public void start() {
        // Without a page nothing is built and menu stays null.
        if (page == null) {
            return;
        }
        menu = new Menu();
        menu.init(1, 3, 3);
        menu.setType(AppCanvas.T_LIST);
        menu.setTitle(text, null, 0);
        menu.setItem(0, 1, page, null, 0);
        menu.setItem(1, 0, Platform.getString(AppCanvas.S_CONTINUE), null, 1);
        // The choice row exists only when its property is set.
        if (choice != null) {
            menu.setItem(2, 0, choice, null, 4);
        }
        menu.commands[0] = AppCanvas.SK_SELECT;
        menu.setBounds(0, 0, Platform.screenWidth(), Platform.screenHeight());
        menu.activate();
        visible = true;
        chosen = false;
    }

    /**
     * Runs the page: 0 while no choice is made, else the choice (1, or 4 which also sets mode 4).
     * The page stays shown, and the next info screen runs it again (building it first if no screen
     * started it). Without a page it is 1 at once.
     */
    public int update(int dt) {
        if (menu == null) {
            if (page == null) {
                return 1;
            }
            start();
        }
        // A choice made before is followed by a fresh activation, so the page takes input again.
        if (chosen) {
            menu.activate();
            chosen = false;
        }
        int[] selection = menu.update(dt);
        // Result 0 (the page text row) counts as no choice.
        if (selection == null || selection[0] != 0 || selection[1] == 0) {
            return 0;
        }
        chosen = true;
        // Mode 4 stays set for the rest of the run.
        if (selection[1] == 4) {
            mode = 4;
        }
        return selection[1];
    }
}
