/*
 * Runs every screen of a puzzle game apart from the puzzle rules: splash screens, record tables, a
 * links page, info panel screens, the in-game screen 28 and the level picker 37. Each public entry
 * point branches on a screen or group id. loadMenu and loadResources build a screen's parts step
 * by step, and releaseResources frees them again. onCommand records the screen that was entered.
 * updateScreen and paintScreen run each frame, and onKeyEvent and onPointerEvent mostly set flags
 * that the next updateScreen acts on. Screen 28 works by reading and writing fields of the
 * PuzzleGame in game and its statics. Progress and settings live in the "gamedata" and "settings"
 * records, which the constructor reads in the same field order that saveProgress and saveSettings
 * write.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most screen state is kept in instance fields, but difficulty is static, and screen 28 reads and
 * writes PuzzleGame statics such as gameMode, dialogState, stage and currentLevel, so those values
 * outlive any single screen.
 */
public final class GameScene {

    /**
     * Receives applyLanguage calls whenever a language index is applied: once in the constructor
     * from settings, and again in commands 32 and 36.
     */
    private DCCoil host;
    /**
     * The puzzle state for screen 28, built in the constructor with this scene as its first
     * argument; the update, paint and input code below reads and changes its fields directly.
     */
    private PuzzleGame game;

    /**
     * Animation shown by screens 20, 35 and 36 until it finishes; it is created by loadMenu group
     * 4 step 0 and released by releaseResources group 4.
     */
    private Animation background;
    /**
     * Animation for screen 21, created by loadMenu group 4 step 1.
     */
    private Animation overlay;

    /**
     * Millisecond budget for screen 21, lowered by dt on each frame that screen runs.
     */
    private int splashTimeLeft = 5000;
    /**
     * Set by a skip key or a tap on screens 20 and 21; updateScreen reads it to leave the splash
     * early.
     */
    private boolean skipKey;

    /**
     * The menu handed to onCommand for the screen now shown; commands read its selectedIndex and
     * toggles, so it must belong to the screen whose command is being handled.
     */
    private Menu activeMenu;

    /**
     * Screen id stored by onCommand. paintScreen picks the classic or the challenge record table
     * from this value, not from its own screenId argument.
     */
    private int currentScreen;

    /**
     * One-shot flag from requestResume, handled at the top of the next updateScreen call.
     */
    private boolean resumePending;
    /**
     * Flag with more than one use. On screens 22 and 38 it triggers a screen refresh and the back
     * softkey; on screen 37 it makes game.refreshLevel run once. Level scrolling, the unlock key,
     * loadMenu group 7 and commands 26 and 27 set it.
     */
    private boolean dirty;

    /**
     * Track id that playMusicFor last started, or -1; -1 makes the next playMusicFor call start
     * its track even when the id has not changed.
     */
    private int currentTrack = -1;
    /**
     * Set when a link was opened from screen 24, so no music is started while moving to or from
     * that screen.
     */
    private boolean suppressMusic;

    /**
     * Stored in settings; decides whether row 1 or row 7 of menu 0 is shown.
     */
    private boolean moreGamesVisited;
    /**
     * Screen left by the last onCommand; playMusicFor checks it for 24 so that music stays off
     * after a link was opened.
     */
    private int previousScreen;

    /**
     * Index into Platform.languages(), or -1 while no language has been chosen; command 39 is
     * enabled only while it is -1.
     */
    private int languageIndex = -1;

    // Key sequence that unlocks all levels
    private static final int[] cheatSequence = {
        55, 56, 54, 51, 50, 50, 52, 51, 50, 56
    };

    /**
     * Set once the unlock sequence matches. From then on saveProgress writes nothing, and the
     * level picker accepts the key that opens all 16 levels.
     */
    private boolean cheatActivated;
    /**
     * Ring buffer of the last key codes pressed on screen 0, with one slot per sequence entry; it
     * is created on the first press.
     */
    private int[] cheatInput;
    /**
     * Count of presses recorded; taken modulo the sequence length, it gives the slot to write
     * next.
     */
    private int cheatIndex;

    /**
     * Popup shown on screen 0 when the sequence matches; paintMenu draws it, and it is disposed
     * when popupTimer runs out.
     */
    private Menu popup;
    /**
     * Milliseconds the popup has left, counted down at the end of updateScreen.
     */
    private int popupTimer;

    /**
     * True when platform property 5, the link list, exists; rows 1 and 7 of menu 0 need it.
     */
    private boolean hasLinks;

    /**
     * True when the info panel is in mode 4 or last reported result 4; getLabel swaps the first
     * row label of menu 3 while it is set.
     */
    private boolean isTablet = false;

    /**
     * Titles of the classic and challenge record screens; saveSettings reloads them so they follow
     * the language.
     */
    private String[] recordTitles;
    /**
     * Three lists drawn side by side on screen 22: level scores, level labels, and a full-width
     * third list of empty rows.
     */
    private Menu[] menus;
    /**
     * Four-row list of challenge bests, one row per difficulty, for screen 38.
     */
    private Menu challengeRecords;

    /**
     * Row style array with one entry per row, set to 3 in the constructor and shared by all three
     * classic lists.
     */
    private int[] classicRecordStyles;
    /**
     * Row styles for the challenge list, also all 3.
     */
    private int[] challengeRecordStyles;

    /**
     * Set by the back softkey on screens 22 and 38, and turned into -3 by the next updateScreen.
     */
    private boolean backPending;
    /**
     * The platform info panel; its mode, options, text and menu drive screens 25 to 30 as well as
     * some menu rows and commands.
     */
    private InfoPanel infoPanel;

    /**
     * True only while on screen 28, as set in onCommand; while it is false, updateScreen asks for
     * a full redraw on every frame.
     */
    private boolean partialRedraw;
    /**
     * Info panel option 2, read once. It enables command 40 and lets loadMenu group 3 start the
     * panel.
     */
    private boolean infoEnabled;
    /**
     * Set by skipNextFrame; the next updateScreen returns 0 at once and clears it.
     */
    private boolean skipNext;

    /**
     * Font built from the small monospace system font and given to menus 7 and 8 in applyMenuItem
     * pass 1; it stays null if construction throws.
     */
    private BitmapFont titleFont;
    /**
     * Font for the record titles and the picker score; labelHeight caches its height from the
     * constructor.
     */
    private BitmapFont titleLabel;
    private int labelHeight;
    /**
     * Small bitmap font given to row 1 of menu 0. It is loaded in loadMenu group 0, with
     * smallSystemFont as the fallback.
     */
    private BitmapFont smallLabel;
    private BitmapFont smallSystemFont;

    /**
     * Set once loadMenu group 0 step 0 has run and cleared by releaseResources group 0; getTunable
     * key 0 reports it.
     */
    private boolean ready;

    /**
     * Menu 0 row saved by commands 22 and 23; onCommand restores it, then resets it to -1, when
     * screen 0 or 36 is entered.
     */
    private int selectedItem = -1;

    /**
     * Difficulty from 0 to 3, shared through getDifficulty. It also selects the challenge best
     * slot and the multiplier row of the results dialog.
     */
    private static int difficulty = 1;
    /**
     * True until the first game is started through command 52, and again after a reset; hides menu
     * 0 row 2.
     */
    private boolean firstRun;
    /**
     * Set the first time level 16 is won; it hides menu 0 row 2 and changes what advanceLevel does
     * on level 16.
     */
    private boolean finalLevelDone;

    /**
     * Set by command 15 and cleared by commands 4 and 10; while it is set, command 55 is disabled.
     */
    private boolean paused;
    /**
     * Set by advanceLevel, except on the first win of level 16; command 55 returns it.
     */
    private boolean advanceRequested;
    /**
     * Highest unlocked level, from 1 to 16. advanceLevel raises it, and the unlock key sets it to
     * 16.
     */
    private int maxLevel = 1;
    /**
     * Two-frame bar drawn by drawWipe: frame 0 in full, then frame 1 clipped to the percentage.
     */
    private Animation progressBar;
    /**
     * Direction of the current ring turn on screen 37; true when moving to a lower level.
     */
    private boolean scrollingLeft;

    /**
     * Level shown in the picker, from 1 to 16. It may be above maxLevel, in which case the locked
     * sprite is shown and a start is refused.
     */
    private int currentLevel = 1;

    /**
     * Milliseconds left of the 500 ms ring turn after a level change; paintScreen maps this to
     * ring frames.
     */
    private int scrollTimer = 0;
    /**
     * Set when a level start is accepted; updateScreen waits for startAnimation, or for nothing if
     * it is null, then leaves with -2.
     */
    private boolean levelStarting = false;

    /**
     * Set by the back softkey on the picker screens; the next updateScreen saves progress and
     * returns 17.
     */
    private boolean backToMenuRequested = false;

    /**
     * Hit box of the left arrow in screen pixels, computed in loadMenu group 7.
     */
    private int leftX;
    private int leftY;
    private int leftW;
    private int leftH;

    /**
     * Hit box of the right arrow, measured from the same origin as the left arrow.
     */
    private int rightX;
    private int rightY;
    private int rightW;
    private int rightH;

    /**
     * Hit box of the start button; its y uses the smaller start offset, not the arrow shift.
     */
    private int startButtonX;
    private int startButtonY;
    private int startButtonW;
    private int startButtonH;

    /**
     * Picker sprites, loaded by loadMenu group 7 step 0 and released by releaseResources group 7.
     */
    private Animation titleSprite;
    private Animation backdropSprite;
    private Animation counterSprite;
    private Animation wheelSprite;
    private Animation ringSprite;
    private Animation roundSprite;
    private Animation leftDisabledSprite;
    private Animation rightDisabledSprite;
    private Animation leftButtonSprite;
    private Animation rightButtonSprite;
    private Animation startButtonSprite;
    private Animation lockedSprite;
    /**
     * Start animation. It is played when a level is started by key or tap, and set to null when
     * the start comes from the select softkey, so that updateScreen does not wait for it.
     */
    private Animation startAnimation;

    /**
     * Static, so the difficulty can be read without a GameScene instance.
     */
    public static int getDifficulty() {
        return difficulty;
    }

    public final int getMaxLevel() { return maxLevel; }
    public final int getCurrentLevel() { return currentLevel; }

    /**
     * Builds the puzzle game, reads fonts and platform options, then restores progress and
     * settings. The records must hold their fields in the order that saveProgress and saveSettings
     * write them.
     */
    public GameScene(DCCoil host, BitmapFont title, BitmapFont item, BitmapFont small) {
        // RandomUtil is initialised before the PuzzleGame is created and before any boss delay
        // draws from it.
        RandomUtil.init();
        this.host = host;
        this.game = new PuzzleGame(this, title, small);
        // The wipe bar is loaded here rather than in loadMenu, so drawWipe can run before any
        // screen group has been loaded.
        progressBar = new Animation(ResourceLoader.load(131300, true));
        smallSystemFont = small;
        titleLabel = title;
        labelHeight = titleLabel.getHeight();
        item.getHeight();
        // Property 5 holds the link list that loadResources parses; its presence alone decides
        // hasLinks.
        hasLinks = Platform.getProperty(5) != null;
        infoPanel = Platform.getInfoPanel();
        // Info panel mode 4 counts as tablet mode; saveProgress also checks for mode 4 and writes
        // nothing in that mode.
        isTablet = infoPanel.getMode() == 4;
        infoEnabled = infoPanel.option(2);
        try {
            // On IOException, titleFont stays null and nothing is reported.
            titleFont = new BitmapFont(null, null,
                    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            titleFont.getHeight();
        } catch (IOException ignored) {
        }

        // Progress record: two booleans and three ints, read here, and the rest passed to
        // game.readState, all in the order saveProgress writes them.
        Record data = Platform.loadRecord("gamedata");
        if (data != null) {
            try {
                firstRun = data.readBoolean();
                finalLevelDone = data.readBoolean();
                difficulty = data.readInt();
                maxLevel = data.readInt();
                currentLevel = data.readInt();
                game.readState(data);
            } catch (EOFException ex) {
                resetProgress();
            }
        } else {
            // With no record, only these defaults are set. Unlike resetProgress, the game's
            // tutorial and best arrays are left untouched and nothing is saved.
            firstRun = true;
            finalLevelDone = false;
            difficulty = 1;
            maxLevel = 1;
            currentLevel = 1;
        }
        // -1 makes the first playMusicFor call start its track.
        currentTrack = -1;
        // Language choice: property 7 takes the platform's current language, a single language
        // gives 0, and otherwise the index stays -1 until settings or the user set it.
        if (Platform.getProperty(7) != null) {
            languageIndex = Platform.currentLanguage();
        } else if (Platform.languages().length == 1) {
            languageIndex = 0;
        }

        // Settings record: a language byte, the vibration flag, then moreGamesVisited.
        Record settings = Platform.loadRecord("settings");
        if (settings != null) {
            // If the record ends early, the fields read so far keep their new values and the rest
            // keep their defaults.
            try {
                languageIndex = settings.readByte();
                // An out-of-range index falls back to 0; for example, a stored 5 with three
                // languages becomes 0.
                if (languageIndex < 0 || languageIndex >= Platform.languages().length) {
                    languageIndex = 0;
                }
                host.applyLanguage(languageIndex);
                Platform.setVibration(settings.readBoolean());
                moreGamesVisited = settings.readBoolean();
            } catch (EOFException ignored) {
            }
        }

        // Strings are loaded after the language has been applied, so they come out in that
        // language; saveSettings repeats the same calls.
        game.loadStrings();
        game.updateHints();
        Platform.getString(55);
        if (recordTitles == null) {
            recordTitles = new String[2];
        }
        recordTitles[0] = Platform.getString(AppCanvas.S_CLASSIC_REC);
        recordTitles[1] = Platform.getString(AppCanvas.S_CHALL_REC);

        // Every row of the five-row classic lists uses style 3.
        classicRecordStyles = new int[5];
        classicRecordStyles[0] = 3;
        classicRecordStyles[1] = 3;
        classicRecordStyles[2] = 3;
        classicRecordStyles[3] = 3;
        classicRecordStyles[4] = 3;

        // The four challenge rows use the same style.
        challengeRecordStyles = new int[4];
        challengeRecordStyles[0] = 3;
        challengeRecordStyles[1] = 3;
        challengeRecordStyles[2] = 3;
        challengeRecordStyles[3] = 3;
    }

    /**
     * Sets a one-shot flag so the next key frame replays the music for the new screen. Clearing
     * currentTrack forces playMusicFor to restart the track even if it is unchanged.
     */
    public final void requestResume() {
        resumePending = true;
        currentTrack = -1;
    }

    /**
     * Advances the screen given by screenId by dt milliseconds. Returns -1 to stay on the screen,
     * -2 or -3 to leave it, and 5, 7, 8, 9 or 17 as requests handled by the caller.
     */
    public final int updateScreen(int screenId, int dt) {
        // Outside screen 28, every frame is a full redraw; screen 28 does not request one here.
        if (!partialRedraw) {
            AppCanvas.redrawAll = true;
        }
        // A skipped frame returns 0 before any other work, so a pending resume and the popup
        // countdown also wait one frame.
        if (skipNext) {
            skipNext = false;
            return 0;
        }
        if (resumePending) {
            resumePending = false;
            // Resuming into the game with neither the results nor the game over dialog open
            // returns 5, the same value the pause softkey produces, and starts no music.
            // resumePending is already cleared, so this happens once.
            if (screenId == 28) {
                if (PuzzleGame.dialogState != 2 && PuzzleGame.dialogState != 3) {
                    return 5;
                }
                playMusicFor(screenId);
            } else {
                playMusicFor(screenId);
            }
        }

        switch (screenId) {
            // Splash screens: the animation runs until it finishes or a skip is flagged. Leaving
            // clears skipKey so the next splash is not skipped as well.
            case 20:
            case 35:
            case 36:
                if (!skipKey && !background.isFinished()) {
                    background.update(dt);
                    break;
                }
                skipKey = false;
                return -2;
            case 21:
                // Screen 21 leaves on a skip, a finished animation or an exhausted time budget,
                // whichever comes first.
                if (skipKey) {
                    return -2;
                }
                if (overlay.isFinished()) {
                    return -2;
                }
                // The second splash also has a hard budget. splashTimeLeft starts at 5000 and drops by dt
                // each frame, so the screen leaves after about five seconds even if the animation
                // runs longer.
                splashTimeLeft -= dt;
                if (splashTimeLeft < 0) {
                    return -2;
                }
                overlay.update(dt);
                break;
            case 22:
            case 38:
                // Both record screens run the shared menu animation. On the first frame after
                // dirty is set, the screen is refreshed and the back softkey is put up.
                PuzzleGame.menuAnimation.update(dt);
                if (dirty) {
                    dirty = false;
                    Platform.refreshScreen();
                    Platform.setCommand(AppCanvas.SK_BACK, 0);
                }
                // backPending is set by the back softkey in onKeyEvent. It is consumed here so
                // the screen is left on the next frame and not during input handling.
                if (backPending) {
                    backPending = false;
                    return -3;
                }
                // Screen 22 updates its three lists, skipping any that loadMenu has not built;
                // screen 38 updates only the challenge list.
                if (screenId == 22) {
                    if (menus[0] != null) {
                        menus[0].update(dt);
                    }
                    if (menus[1] != null) {
                        menus[1].update(dt);
                    }
                    if (menus[2] != null) {
                        menus[2].update(dt);
                    }
                    break;
                }
                if (challengeRecords != null) {
                    challengeRecords.update(dt);
                }
                break;
            case 23:
            case 24: {
                AppCanvas.redrawAll = true;
                int outcome = 0;
                // MoreGames.timer only grows here; paintScreen uses it for the arrow bounce.
                MoreGames.timer += dt;
                int result;
                // With no links at all, result 2 leaves the screen at once.
                if (MoreGames.links.length == 0) {
                    result = 2;
                } else {
                    Menu source = null;
                    // wantedIndex selects the page to show: 0 and above is a link page, -1 the error
                    // page and -2 the "nolink" page.
                    if (MoreGames.wantedIndex >= 0) {
                        source = MoreGames.pages[MoreGames.wantedIndex];
                    } else if (MoreGames.wantedIndex == -1) {
                        source = MoreGames.errorPage;
                    } else if (MoreGames.wantedIndex == -2) {
                        source = MoreGames.noLinkPage;
                    }
                    // A page is updated only when it is already the active one. When wantedIndex
                    // names another page, that page is activated this frame and shownIndex follows
                    // it, so the key and tap handlers only change wantedIndex and the switch
                    // happens here.
                    if (MoreGames.activePage != null && MoreGames.activePage == source) {
                        int[] selection = MoreGames.activePage.update(dt);
                        if (selection != null) {
                            // On the error page (-1), any selection closes the screen; on the
                            // nolink page (-2), it goes back to the link page saved in lastIndex.
                            if (MoreGames.shownIndex < 0) {
                                if (MoreGames.shownIndex == -2) {
                                    MoreGames.wantedIndex = MoreGames.lastIndex;
                                } else {
                                    outcome = 2;
                                }
                            } else if (selection[1] == MoreGames.confirmCommand) {
                                MoreGames.currentLink = MoreGames.links[MoreGames.shownIndex];
                                if (MoreGames.currentLink.equals("nolink")) {
                                    MoreGames.lastIndex = MoreGames.shownIndex;
                                    MoreGames.wantedIndex = -2;
                                } else if (AppCanvas.openLink(MoreGames.currentLink)) {
                                    outcome = 1;
                                } else {
                                    MoreGames.wantedIndex = -1;
                                }
                            } else {
                                outcome = 2;
                            }
                        }
                    } else {
                        MoreGames.shownIndex = MoreGames.wantedIndex;
                        MoreGames.activePage = source;
                        source.activate();
                    }
                    // Leaving resets both indices to 0, so the next visit starts on the first
                    // page, and drops the MoreGames page and arrow references.
                    if (outcome != 0) {
                        MoreGames.shownIndex = 0;
                        MoreGames.wantedIndex = 0;
                        Platform.refreshScreen();
                        MoreGames.activePage = null;
                        MoreGames.pages = null;
                        MoreGames.errorPage = null;
                        MoreGames.noLinkPage = null;
                        MoreGames.leftArrow = null;
                        MoreGames.rightArrow = null;
                    }
                    result = outcome;
                }
                if (result != 0) {
                    // Result 1 means a link was opened. suppressMusic keeps playMusicFor from
                    // starting music for screen 24 while the link is in front.
                    suppressMusic = result == 1;
                    return -3;
                }
                break;
            }
            case 25:
            case 26:
            case 27:
            case 29:
            case 30: {
                // The panel result is read once per frame. Any nonzero value ends the screen; 4
                // also switches isTablet on, and any other value switches it off.
                int panelResult = infoPanel.update(dt);
                if (panelResult != 0) {
                    isTablet = panelResult == 4;
                    // Screen 27 leaves with -3, the other panel screens with -2.
                    if (screenId == 27) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 28: {
                PuzzleGame pg = game;
                int outcome;
                // Labelled block: any branch can break update to jump straight to the feedback
                // reset and the outcome mapping below. Outcome 1 becomes 5, outcomes 7, 8 and 9
                // are returned as they are, and anything else stays on the screen.
                update: {
                    // A queued dialog change is applied on its own frame, and no gameplay runs on
                    // that frame. The values are 0 close, 1 show currentLabel, 2 build results, 3
                    // game over menu, 4 tutorial hint and 5 end menu.
                    if (pg.nextState != -1) {
                        switch (pg.nextState) {
                            case 0:
                                pg.closeDialog();
                                break;
                            case 1:
                                pg.showDialog(pg.currentLabel, false);
                                break;
                            case 2: {
                                // The results dialog is rebuilt from the current score each time;
                                // setting dialogProgress to 0 restarts its opening animation.
                                pg.closeDialog();
                                pg.dialogProgress = 0;
                                pg.dialog = new Menu();
                                // Classic results list the title, score, level best, total and
                                // difficulty rows. The difficulty row pairs its caption with a
                                // multiplier, 1x for difficulty 0 up to 4x for 3, and stays unset
                                // for any other difficulty.
                                if (PuzzleGame.gameMode == 1) {
                                    pg.dialog.init(1, 11, 3);
                                    pg.dialog.setType(AppCanvas.T_LIST);
                                    pg.dialog.setItem(0, 1, pg.titleText, null, 0);
                                    pg.dialog.setItem(1, 1, " ", null, 0);
                                    pg.dialog.setItem(2, 1, pg.scoreCaption, null, 0);
                                    pg.dialog.setItem(3, 1, new StringBuffer().append(pg.score).append("").toString(),
                                            null, 0);
                                    pg.dialog.setItem(4, 1, pg.bestCaption, null, 0);
                                    pg.dialog.setItem(5, 1,
                                            new StringBuffer().append(pg.levelBest[PuzzleGame.currentLevel - 1]).append("")
                                                    .toString(),
                                            null, 0);
                                    pg.dialog.setItem(6, 1, pg.totalCaption, null, 0);
                                    pg.dialog.setItem(7, 1,
                                            new StringBuffer().append(pg.scoreAccum).append("").toString(),
                                            null, 0);
                                    pg.dialog.setItem(8, 1, " ", null, 0);
                                    switch (difficulty) {
                                        case 0:
                                            pg.dialog.setItem(9, 1,
                                                    new StringBuffer().append(pg.easyCaption).append(" 1x").toString(),
                                                    null, 0);
                                            break;
                                        case 1:
                                            pg.dialog.setItem(9, 1,
                                                    new StringBuffer().append(pg.normalCaption).append(" 2x").toString(),
                                                    null, 0);
                                            break;
                                        case 2:
                                            pg.dialog.setItem(9, 1,
                                                    new StringBuffer().append(pg.hardCaption).append(" 3x").toString(),
                                                    null, 0);
                                            break;
                                        case 3:
                                            pg.dialog.setItem(9, 1,
                                                    new StringBuffer().append(pg.expertCaption).append(" 4x").toString(),
                                                    null, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                    pg.dialog.rowStyles = pg.resultStyles;
                                } else if (PuzzleGame.gameMode == 2) {
                                    pg.dialog.init(1, 9, 3);
                                    pg.dialog.setType(AppCanvas.T_LIST);
                                    pg.dialog.setItem(0, 1, pg.titleText, null, 0);
                                    pg.dialog.setItem(1, 1, " ", null, 0);
                                    pg.dialog.setItem(2, 1, pg.scoreCaption, null, 0);
                                    pg.dialog.setItem(3, 1, new StringBuffer().append(pg.score).append("").toString(),
                                            null, 0);
                                    pg.dialog.setItem(4, 1, pg.bestCaption, null, 0);
                                    pg.dialog.setItem(5, 1,
                                            new StringBuffer().append(pg.challengeBest[difficulty]).append("").toString(),
                                            null, 0);
                                    pg.dialog.setItem(6, 1, " ", null, 0);
                                    switch (difficulty) {
                                        case 0:
                                            pg.dialog.setItem(7, 1,
                                                    new StringBuffer().append(pg.easyCaption).append(" 1x").toString(),
                                                    null, 0);
                                            break;
                                        case 1:
                                            pg.dialog.setItem(7, 1,
                                                    new StringBuffer().append(pg.normalCaption).append(" 2x").toString(),
                                                    null, 0);
                                            break;
                                        case 2:
                                            pg.dialog.setItem(7, 1,
                                                    new StringBuffer().append(pg.hardCaption).append(" 3x").toString(),
                                                    null, 0);
                                            break;
                                        case 3:
                                            pg.dialog.setItem(7, 1,
                                                    new StringBuffer().append(pg.expertCaption).append(" 4x").toString(),
                                                    null, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                    pg.dialog.rowStyles = pg.marathonStyles;
                                }
                                int screenW = Platform.screenWidth();
                                int screenH = Platform.screenHeight();
                                // Width is 80 percent of the screen, computed as (w << 3) / 10;
                                // height is at most three quarters of the space above the
                                // softkeys. On a 240 by 320 screen with 20 pixel softkeys, that
                                // gives a width of 192 and a height limit of 225.
                                int dialogW = (screenW << 3) / 10;
                                int maxH = (screenH - Platform.softkeyHeight()) * 3 / 4;
                                int dialogH = pg.dialog.layoutHeight(dialogW, maxH);
                                // Shift binds more loosely than minus, so this is (screenW -
                                // dialogW) >> 1, and likewise for y. A 192 wide dialog on a 240
                                // wide screen starts at x 24, and it is centred vertically in the
                                // space above the softkeys.
                                int dialogX = screenW - dialogW >> 1;
                                int dialogY = screenH - Platform.softkeyHeight() - dialogH >> 1;
                                pg.dialog.setBounds(dialogX, dialogY, dialogW, dialogH);
                                AppCanvas.instance.refresh();
                                // Game input is turned off while the results show, and the score
                                // sprite restarts from frame 0.
                                pg.enableInput(false);
                                if (pg.scoreSprite != null) {
                                    pg.scoreSprite.play(0);
                                }
                                break;
                            }
                            case 3:
                                pg.showDialog(pg.gameOverMenu, false);
                                break;
                            case 4: {
                                pg.showDialog(pg.hints[pg.tutorialIndex], false);
                                break;
                            }
                            case 5:
                                pg.showDialog(pg.endMenu, true);
                                break;
                            default:
                                break;
                        }
                        // The new state is recorded, the queue is emptied and stale input is
                        // dropped, then the softkeys are updated for the new dialog.
                        PuzzleGame.dialogState = pg.nextState;
                        pg.nextState = -1;
                        pg.clearInput();
                        pg.refreshSoftkeys();
                        outcome = 0;
                    } else {
                        // pg.paused is set by resume command 10; the first frame after it redraws
                        // the softkeys and clears the flag.
                        if (pg.paused) {
                            pg.refreshSoftkeys();
                            pg.paused = false;
                        }
                        // lastInput holds the last softkey from onKeyEvent; it is consumed here
                        // whether or not it pauses the game.
                        if (pg.lastInput != -1) {
                            int softkey = pg.lastInput;
                            pg.clearInput();
                            // Softkey 9 pauses the game. It gives outcome 1, which this method
                            // returns as 5, the pause screen.
                            if (softkey == 9) {
                                outcome = 1;
                                break update;
                            }
                        }
                        if (pg.field != null) {
                            // The field gets the raw dt on every frame, before the 16 ms gate
                            // below.
                            pg.field.update(pg.player, dt);
                        }
                        // Game logic runs only once 16 ms have built up, and step is all the time
                        // built up, capped at 333. Two 10 ms frames give one step of 20; a one
                        // second stall gives a step of 333 and the rest is dropped. Frames under
                        // the threshold end with outcome 0.
                        pg.frameTime += dt;
                        if (pg.frameTime >= 16) {
                            int step = pg.frameTime;
                            if (step > 333) {
                                step = 333;
                            }
                            pg.frameTime = 0;
                            // Classic mode only: the row sprite runs while a clear is pending, and
                            // each combo sprite slot that is present is advanced.
                            if (PuzzleGame.gameMode == 1) {
                                if (PuzzleGame.pendingClear) {
                                    pg.rowSprite.update(step);
                                }
                                if (pg.comboSprites != null) {
                                    for (int i = 0; i < pg.comboSprites.length; i++) {
                                        if (pg.comboSprites[i] != null) {
                                            pg.comboSprites[i].update(step);
                                        }
                                    }
                                }
                            }
                            if (PuzzleGame.dialogState != 1) {
                                // Floating texts rise and expire after 400 units
                                for (int i = 0; i < pg.messages.length; i++) {
                                    if (pg.messages[i] != "") {
                                        if (pg.messageOffsets[i] + step > 400) {
                                            pg.messages[i] = "";
                                        } else if (pg.messages[i].charAt(1) == 'x') {
                                            pg.messageOffsets[i] += step >> 1;
                                        } else {
                                            pg.messageOffsets[i] += step;
                                        }
                                    }
                                }
                            }
                            if (pg.dialog != null) {
                                // The score sprite animates only under the results dialog.
                                if (PuzzleGame.dialogState == 2 && pg.scoreSprite != null) {
                                    pg.scoreSprite.update(step);
                                }
                                // dialogProgress runs from 0 to 1000 as the dialog opening animation.
                                // The centre key (bit 0x10) jumps it straight to 1000, so the
                                // animation is skipped.
                                int previous = pg.dialogProgress;
                                pg.dialogProgress += step;
                                if ((pg.inputState & 0x10) != 0) {
                                    pg.dialogProgress = 1000;
                                    if (pg.firePressed) {
                                        pg.firePressed = false;
                                        pg.inputState &= ~0x10;
                                    }
                                }
                                if (pg.dialogProgress >= 1000) {
                                    pg.dialogProgress = 1000;
                                    // Softkeys are refreshed only on the frame dialogProgress first
                                    // reaches 1000, not on every frame after.
                                    if (previous < 1000) {
                                        pg.refreshSoftkeys();
                                    }
                                    int[] selection = pg.dialog.update(step);
                                    // Only selections whose first entry is 0 act; for the game
                                    // over menu, the second entry is the command id.
                                    if (selection != null && selection[0] == 0) {
                                        // Label dialog: it is closed and nextState 0 is queued.
                                        if (PuzzleGame.dialogState == 1) {
                                            pg.nextState = 0;
                                            pg.closeDialog();
                                            outcome = 0;
                                        } else if (PuzzleGame.dialogState == 2) {
                                            pg.closeDialog();
                                            // Classic results: an extra round in play is marked
                                            // finished. The outcome is then 7, unless
                                            // pg.session.finalLevelDone is false on level 16,
                                            // which queues the end menu instead. Challenge results
                                            // give 9.
                                            if (PuzzleGame.gameMode == 1) {
                                                if (PuzzleGame.extraPlaying) {
                                                    PuzzleGame.extraFinished = true;
                                                }
                                                if (pg.session.finalLevelDone || PuzzleGame.currentLevel != 16) {
                                                    outcome = 7;
                                                } else {
                                                    pg.nextState = 5;
                                                    outcome = 0;
                                                }
                                            } else if (PuzzleGame.gameMode == 2) {
                                                outcome = 9;
                                            } else {
                                                outcome = 0;
                                            }
                                        } else if (PuzzleGame.dialogState == 3) {
                                            pg.closeDialog();
                                            // Game over menu: command 2 restarts the current mode
                                            // in place; command 7 leaves with 8 in classic mode or
                                            // 9 in challenge mode.
                                            if (selection[1] == 2) {
                                                if (PuzzleGame.gameMode == 1) {
                                                    pg.resetGame();
                                                } else if (PuzzleGame.gameMode == 2) {
                                                    pg.restartMarathon();
                                                }
                                                outcome = 0;
                                            } else if (selection[1] == 7) {
                                                if (PuzzleGame.gameMode == 1) {
                                                    outcome = 8;
                                                } else if (PuzzleGame.gameMode == 2) {
                                                    outcome = 9;
                                                } else {
                                                    outcome = 0;
                                                }
                                            } else {
                                                outcome = 0;
                                            }
                                        } else if (PuzzleGame.dialogState == 4) {
                                            // Tutorial hint: it is marked seen and saved at once.
                                            // Hint 0 returns to play with dialogState -1 and a
                                            // refreshed level; other hints queue the game over
                                            // menu if the player is already out, and a plain close
                                            // otherwise.
                                            pg.tutorialSeen[pg.tutorialIndex] = 1;
                                            pg.session.saveProgress();
                                            pg.closeDialog();
                                            if (pg.tutorialIndex == 0) {
                                                PuzzleGame.dialogState = -1;
                                                pg.refreshLevel();
                                            } else if (pg.player.isGameOver()) {
                                                pg.nextState = 3;
                                            } else {
                                                pg.nextState = 0;
                                            }
                                            outcome = 0;
                                        } else if (PuzzleGame.dialogState == 5) {
                                            pg.closeDialog();
                                            outcome = 7;
                                        } else {
                                            outcome = 0;
                                        }
                                    } else {
                                        outcome = 0;
                                    }
                                } else {
                                    outcome = 0;
                                }
                            } else {
                                // The cursor moves only in player states 1 and 2, or in state 3
                                // with sub state 2, and not while an extra round is dropping
                                // pieces.
                                if (!pg.player.isGameOver()
                                        && (pg.player.getState() == 1 || pg.player.getState() == 2
                                                || pg.player.getState() == 3 && pg.player.getSubState() == 2)
                                        && (PuzzleGame.extraRound && !pg.dropping || !PuzzleGame.extraRound)) {
                                    // Each direction bit turns the player once per step while it
                                    // is set: bit 4 gives turn 0, bit 8 turn 1, bit 2 turn 2 and
                                    // bit 1 turn 3. A press sets the bit and a pressed flag, and
                                    // here both are cleared together, so one press gives one turn.
                                    // A release clears the bit only once its press has been used,
                                    // so a press and release within one step still turn once.
                                    if (!pg.pointerPending) {
                                        if ((pg.inputState & 4) != 0) {
                                            pg.player.turn(0);
                                            if (pg.upPressed) {
                                                pg.upPressed = false;
                                                pg.inputState &= ~4;
                                            }
                                        }
                                        if ((pg.inputState & 8) != 0) {
                                            pg.player.turn(1);
                                            if (pg.downPressed) {
                                                pg.downPressed = false;
                                                pg.inputState &= ~8;
                                            }
                                        }
                                        if ((pg.inputState & 2) != 0) {
                                            pg.player.turn(2);
                                            if (pg.rightPressed) {
                                                pg.rightPressed = false;
                                                pg.inputState &= ~2;
                                            }
                                        }
                                        if ((pg.inputState & 1) != 0) {
                                            pg.player.turn(3);
                                            if (pg.leftPressed) {
                                                pg.leftPressed = false;
                                                pg.inputState &= ~1;
                                            }
                                        }
                                    } else if (pg.pointerPending) {
                                        // Move the cursor one step toward the tapped point
                                        int columns = pg.field.getColumns();
                                        int rows = pg.field.getRows();
                                        int cellW = pg.field.getCellWidth();
                                        int cellH = pg.field.getCellHeight();
                                        int originX = (Platform.screenWidth() - columns * cellW >> 1) + (cellW >> 1);
                                        int originY = (Platform.screenHeight() - rows * cellH >> 1) + (cellH >> 1);
                                        // The head cell becomes screen pixels at a cell centre on
                                        // a board centred on the screen. With 10 columns of 16
                                        // pixels on a 240 wide screen, originX is 40 + 8 = 48, and
                                        // head cell 23 sits in column 3, at x 96.
                                        int cursor = pg.player.getHeadCell();
                                        int cursorX = cursor % columns * cellW + originX;
                                        int cursorY = cursor / columns * cellH + originY;
                                        int rotation = pg.player.getRotation();
                                        // Rotations 0 and 1 compare x: turn 3 toward a tap on the
                                        // left, turn 2 toward one on the right. Rotations 2 and 3
                                        // compare y: turn 0 for a tap above, and turn 1 for a tap
                                        // below, but only when the tap is above y 300.
                                        if (rotation != 0 && rotation != 1) {
                                            if (rotation == 3 || rotation == 2) {
                                                if (pg.pendingY < cursorY) {
                                                    pg.player.turn(0);
                                                }
                                                if (pg.pendingY > cursorY && pg.pendingY < 300) {
                                                    pg.player.turn(1);
                                                }
                                            }
                                        } else if (pg.pendingX < cursorX) {
                                            pg.player.turn(3);
                                        } else if (pg.pendingX > cursorX) {
                                            pg.player.turn(2);
                                        }
                                        // The marker is shown at the tapped point and its footer
                                        // sprite restarted; clearing pointerPending lets
                                        // onPointerEvent accept the next tap.
                                        pg.cursorVisible = true;
                                        pg.cursorX = pg.pendingX;
                                        pg.cursorY = pg.pendingY;
                                        pg.footerSprite.setFrame(0);
                                        pg.pointerPending = false;
                                    }
                                } else if (PuzzleGame.gameMode == 1 && pg.player.getState() == 3
                                        && pg.player.getSubState() != 2 || pg.player.getState() == 4
                                        || pg.player.getState() == 5) {
                                    pg.upPressed = false;
                                    pg.downPressed = false;
                                    pg.rightPressed = false;
                                    pg.leftPressed = false;
                                    pg.pendingX = -1;
                                    pg.pendingY = -1;
                                }
                                // Once the footer sprite has played through, the tap marker is
                                // hidden and the sprite is rewound.
                                pg.footerSprite.update(step);
                                if (pg.footerSprite.isFinished()) {
                                    pg.cursorVisible = false;
                                    pg.footerSprite.setFrame(0);
                                }
                                if (PuzzleGame.bossLevel && PuzzleGame.stage == PuzzleGame.bossStage) {
                                    // Boss phases. Phase 1 moves to 2 after 3 player steps. Phases
                                    // 2 and 4 wait for field.animate to return false and only then
                                    // count bossTimer down; while the animation runs, the timer
                                    // does not move. Phase 3 waits for piece 0 to escape or be
                                    // defeated, and a defeat also sets target 0.
                                    switch (PuzzleGame.bossPhase) {
                                        case 1:
                                            if (pg.player.getSteps() == 3) {
                                                pg.setBossPhase(2);
                                            }
                                            break;
                                        case 2:
                                            if (!pg.field.animate(true, step)) {
                                                if (pg.bossTimer <= 0) {
                                                    pg.setBossPhase(3);
                                                    break;
                                                }
                                                pg.bossTimer -= step;
                                            }
                                            break;
                                        case 3:
                                            if (pg.pieces[0].isEscaped()) {
                                                pg.setBossPhase(4);
                                                break;
                                            }
                                            if (pg.pieces[0].isDefeated()) {
                                                pg.player.setTarget(0);
                                                pg.setBossPhase(4);
                                            }
                                            break;
                                        case 4:
                                            if (!pg.field.animate(false, step)) {
                                                // After phase 4, piece 0 goes to phase 5 if it is
                                                // neither defeated nor attacking, and to phase 6
                                                // otherwise.
                                                if (pg.bossTimer <= 0) {
                                                    if (!pg.pieces[0].isDefeated() && !pg.pieces[0].isAttacking()) {
                                                        pg.setBossPhase(5);
                                                        break;
                                                    }
                                                    pg.setBossPhase(6);
                                                    break;
                                                }
                                                pg.bossTimer -= step;
                                            }
                                            break;
                                        case 5:
                                            if (pg.field.isReady()) {
                                                // Phase 5 spawns pieces on the step where the
                                                // player's step count equals its length plus 3, plus
                                                // one extra row on levels 4 and 8. A length of 5
                                                // spawns at step 9 on level 4 and at step 8 on level
                                                // 12.
                                                int extraRows = 0;
                                                switch (PuzzleGame.currentLevel) {
                                                    case 4:
                                                        extraRows = 1;
                                                        break;
                                                    case 8:
                                                        extraRows = 1;
                                                        break;
                                                    case 12:
                                                        extraRows = 0;
                                                        break;
                                                    case 16:
                                                        extraRows = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (pg.player.getSteps() == pg.player.getLength() + 3 + extraRows) {
                                                    pg.field.spawnPieces(pg.pieces);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Continue requests come from the unlock keys in onKeyEvent.
                                // During an extra round in play, the request only marks the round
                                // finished. Otherwise, when block 0 has a bonus and the continue
                                // is free or 3 credits are left, the credits are spent (unless
                                // free) and the extra round starts with outcome 7. In every other
                                // case the results are queued.
                                if (pg.continueRequested) {
                                    pg.continueRequested = false;
                                    if (PuzzleGame.extraPlaying) {
                                        PuzzleGame.extraFinished = true;
                                    } else {
                                        StageInfo extraStage = pg.blocks[0];
                                        if (extraStage.hasBonus && (pg.freeContinue || pg.credits >= 3)) {
                                            if (!pg.freeContinue) {
                                                pg.credits -= 3;
                                            }
                                            pg.freeContinue = false;
                                            PuzzleGame.extraRound = true;
                                            outcome = 7;
                                            break update;
                                        }
                                    }
                                    pg.nextState = 2;
                                }
                                // During a stage slide the player updates without pieces. The player
                                // is flipped back at half the duration, and the new stage is set
                                // up once the timer reaches zero.
                                if (PuzzleGame.transitionTimer > 0
                                        && (pg.player.getState() == 4 || pg.player.getState() == 5)) {
                                    pg.player.update(null, pg.field, step);
                                    PuzzleGame.transitionTimer -= step;
                                    if (pg.player.isFlipped()
                                            && PuzzleGame.transitionTimer <= PuzzleGame.transitionDuration >> 1) {
                                        pg.player.setFlipped(false);
                                    }
                                    // When the slide timer runs out, the player is set up for the
                                    // new stage: state 1, a fresh timer, any clear sub state
                                    // ended, the board synced and effects reset. Hint 3 is then
                                    // shown on the boss stage, and hint 6 elsewhere.
                                    if (PuzzleGame.transitionTimer <= 0) {
                                        pg.player.setFlipped(true);
                                        pg.player.finishTransition();
                                        pg.player.clearTurn();
                                        PuzzleGame.transitionTimer = 0;
                                        PuzzleGame.stage = PuzzleGame.targetStage;
                                        pg.player.setState(1);
                                        pg.player.resetTimer();
                                        if (pg.player.getSubState() != 0) {
                                            pg.player.endClear();
                                            pg.field.stopEffects();
                                        }
                                        pg.syncBoard();
                                        pg.field.resetEffects();
                                        int hint;
                                        if (PuzzleGame.bossLevel && PuzzleGame.stage == PuzzleGame.bossStage) {
                                            hint = 3;
                                        } else {
                                            hint = 6;
                                        }
                                        pg.showHint(hint);
                                    }
                                    outcome = 0;
                                } else {
                                    if (!pg.player.isGameOver()) {
                                        // Input is turned on again once the player has made at
                                        // least 3 steps.
                                        if (!pg.inputEnabled) {
                                            if (pg.player.getSteps() >= 3) {
                                                pg.enableInput(true);
                                            }
                                        }
                                        // Clear sub states 1 and 3 both run on transitionTimer.
                                        if (pg.player.getState() == 3
                                                && (pg.player.getSubState() == 1 || pg.player.getSubState() == 3)) {
                                            PuzzleGame.transitionTimer -= step;
                                            if (pg.player.getSubState() == 1) {
                                                // For each cleared segment: a complete clear takes
                                                // the field's bonus; otherwise the bonus is dropped
                                                // once the player is unflipped and has taken more
                                                // than length + 1 steps. The field collapses and
                                                // settles when the clear is complete or the segment
                                                // count equals the length. In the finale, while the
                                                // timer is still running and no extra round is in
                                                // play, each segment adds 200 through addScore and
                                                // floats the result.
                                                if (pg.player.advanceClear(step)) {
                                                    if (pg.player.isComplete()) {
                                                        pg.player.setBonus(pg.field.getBonus());
                                                    } else if (pg.player.hasBonus() && !pg.player.isFlipped()
                                                            && pg.player.getSteps() > pg.player.getLength() + 1) {
                                                        pg.player.setBonus(0);
                                                    }
                                                    if (pg.player.isComplete()
                                                            || pg.player.getSegmentCount() == pg.player.getLength()) {
                                                        pg.field.followCoil(pg.player, PuzzleGame.stage - 1, false);
                                                        pg.field.collapse(pg.player);
                                                        pg.field.settle(pg.player);
                                                    }
                                                    if (PuzzleGame.transitionTimer > 0 && pg.inFinale
                                                            && !PuzzleGame.extraPlaying) {
                                                        int points = pg.addScore(200);
                                                        pg.message = new StringBuffer().append("+").append(points)
                                                                .toString();
                                                        pg.addMessage(pg.bonusX, pg.bonusY);
                                                    }
                                                }
                                                // When the timer runs out the fall begins: 500 ms in
                                                // the finale, or otherwise 750 ms, with the field
                                                // falling as well.
                                                if (PuzzleGame.transitionTimer <= 0) {
                                                    pg.player.setFalling(3, false);
                                                    if (pg.inFinale) {
                                                        PuzzleGame.transitionTimer = 500;
                                                    } else {
                                                        PuzzleGame.transitionTimer = 750;
                                                        pg.field.startFall();
                                                    }
                                                }
                                            } else if (pg.player.getSubState() == 3
                                                    && PuzzleGame.transitionTimer <= 0) {
                                                // End of the fall in the finale: during an extra
                                                // round it marks the round finished; otherwise, if
                                                // block 0 has a bonus and at least 3 credits remain,
                                                // an extra round is bought.
                                                if (pg.inFinale) {
                                                    if (PuzzleGame.extraRound) {
                                                        PuzzleGame.extraFinished = true;
                                                    } else {
                                                        StageInfo extraStage = pg.blocks[0];
                                                        if (extraStage.hasBonus && pg.credits >= 3) {
                                                            pg.credits -= 3;
                                                            PuzzleGame.extraRound = true;
                                                        }
                                                    }
                                                    // The test reduces to extraRound && !extraPlaying: a
                                                    // round that has been bought but not yet played
                                                    // leaves with outcome 7; otherwise the score is
                                                    // scaled and the results are queued.
                                                    if (PuzzleGame.extraRound
                                                            && (!PuzzleGame.extraRound || !PuzzleGame.extraPlaying)) {
                                                        outcome = 7;
                                                        break update;
                                                    }
                                                    pg.scaleByDifficulty();
                                                    pg.computeResults();
                                                    pg.nextState = 2;
                                                } else {
                                                    // Outside the finale, clearTimer is the cleared
                                                    // count times the speed, for example 6 × 50 = 300
                                                    // ms. With clearing set, a 750 ms move to
                                                    // targetStage begins; otherwise play goes on in the
                                                    // same stage with the combo reset.
                                                    pg.clearTimer = pg.player.getClearedCount() * pg.player.getSpeed();
                                                    if (PuzzleGame.clearing) {
                                                        PuzzleGame.transitionTimer = 750;
                                                        PuzzleGame.stage = PuzzleGame.targetStage;
                                                        pg.field.followCoil(pg.player, PuzzleGame.stage - 1, true);
                                                        pg.field.enterStage(PuzzleGame.stage - 1);
                                                        pg.field.resetStage();
                                                        pg.syncBoard();
                                                        pg.player.setFalling(4, false);
                                                        pg.player.clearSelection();
                                                    } else {
                                                        pg.player.setFalling(2, false);
                                                        pg.player.clearSelection();
                                                        pg.player.resetCombo();
                                                        pg.player.rebuild();
                                                    }
                                                }
                                            }
                                        } else {
                                            // Clearing in state 3 first runs transitionTimer down,
                                            // and break update skips the rest of the frame
                                            // meanwhile. When the timer ends, the player grows by
                                            // 10 segments and is rebuilt; after that, clearTimer
                                            // counts down and ends the clear.
                                            if (pg.player.getState() == 3) {
                                                if (PuzzleGame.clearing) {
                                                    if (PuzzleGame.transitionTimer > 0) {
                                                        if ((PuzzleGame.transitionTimer -= step) <= 0) {
                                                            pg.player.setFalling(2, false);
                                                            pg.player.resetCombo();
                                                            pg.player.setLength(pg.player.getLength() + 10);
                                                            pg.player.rebuild();
                                                        }
                                                        outcome = 0;
                                                        break update;
                                                    }
                                                    pg.clearTimer -= step;
                                                    if (pg.clearTimer <= 0) {
                                                        PuzzleGame.clearing = false;
                                                        pg.player.endClear();
                                                        pg.field.stopEffects();
                                                    }
                                                } else if (pg.player.getSubState() == 2) {
                                                    pg.clearTimer -= step;
                                                    if (pg.clearTimer <= 0) {
                                                        pg.player.endClear();
                                                        pg.field.stopEffects();
                                                    }
                                                }
                                            }
                                            // In the extra round pieces drop one at a time, 70 ms
                                            // apart, while the drop count is above 4. After that
                                            // the player returns to normal play.
                                            if (PuzzleGame.extraRound && pg.dropping) {
                                                pg.dropTimer -= step;
                                                if (pg.dropTimer <= 0) {
                                                    // The last segment's cell is read before shedTail
                                                    // removes it. When the cell is on the board and
                                                    // placeChain succeeds, pendingPieces counts one more
                                                    // piece for event 6 to collect.
                                                    CursorPos cell = pg.player.getCellAt(pg.player.getSegmentCount() - 1);
                                                    pg.player.shedTail(false);
                                                    if (cell.x != -1 && cell.y != -1 && pg.field.placeChain(null,
                                                            pg.player, PuzzleGame.stage, cell.x, cell.y)) {
                                                        pg.pendingPieces++;
                                                    }
                                                    if (pg.player.getSegmentCount() > 4) {
                                                        pg.dropTimer = 70;
                                                    } else {
                                                        pg.dropping = false;
                                                        pg.player.setState(1);
                                                        pg.player.setSegmentCount(pg.player.getSegmentCount());
                                                        pg.player.setIdle(false);
                                                        pg.syncBoard();
                                                        pg.player.resetDrops();
                                                        pg.player.resetFlags();
                                                        pg.player.setActive(true);
                                                        pg.player.rebuild();
                                                    }
                                                }
                                            }
                                            // Blocks are placed again only when the player reports
                                            // a change, and not on the boss stage, where pieces
                                            // are handled separately.
                                            if (pg.player.step(pg.dropReady, step)) {
                                                // The condition is true when not on the boss stage.
                                                // There, classic mode re-lays the board after each
                                                // player change, while the boss stage only syncs its
                                                // active pieces.
                                                if (PuzzleGame.gameMode == 1 && (!PuzzleGame.bossLevel
                                                        || PuzzleGame.bossLevel
                                                                && PuzzleGame.stage != PuzzleGame.bossStage)) {
                                                    pg.field.followCoil(pg.player, PuzzleGame.stage - 1, false);
                                                    pg.field.collapse(pg.player);
                                                    pg.field.settle(pg.player);
                                                    if (pg.field.needsUpdate(pg.player)) {
                                                        pg.syncBoard();
                                                    }
                                                }
                                                if (PuzzleGame.bossLevel && PuzzleGame.stage == PuzzleGame.bossStage) {
                                                    pg.syncActivePieces();
                                                }
                                            }
                                            if (PuzzleGame.bossLevel && PuzzleGame.stage == PuzzleGame.bossStage) {
                                                pg.checkPieces(step);
                                            }
                                            // Pieces are passed to the player only on the boss
                                            // stage; elsewhere it gets null.
                                            int event;
                                            if (PuzzleGame.bossLevel && PuzzleGame.stage == PuzzleGame.bossStage) {
                                                event = pg.player.update(pg.pieces, pg.field, step);
                                            } else {
                                                event = pg.player.update(null, pg.field, step);
                                            }
                                            if (PuzzleGame.bossLevel && PuzzleGame.stage == PuzzleGame.bossStage) {
                                                // Defeated boss pieces are removed before the others
                                                // update. Results are stored in pieceResults and
                                                // applied only after the player event below has been
                                                // handled.
                                                for (int i = 0; i < pg.pieces.length; i++) {
                                                    if (pg.pieces[i].isActive()) {
                                                        if (pg.pieces[i].isDefeated()) {
                                                            pg.pieces[i].setVisible(false);
                                                            pg.unlinkPiece(i);
                                                            pg.broadcast(i, false);
                                                            // In phase 5, each defeat also advances the boss.
                                                            if (PuzzleGame.bossPhase == 5) {
                                                                pg.advanceBoss();
                                                            }
                                                        } else {
                                                            pg.pieceResults[i] = pg.pieces[i].update(pg.player, pg.pieces,
                                                                    pg.field, step);
                                                            if (pg.pieces[i].isAttacking() && pg.pieces[i].hasMoved()) {
                                                                pg.notifyOthers(i);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // In the extra round a match vibrates and freezes the
                                            // player. The first match starts the drop sequence and
                                            // later matches continue it.
                                            if (PuzzleGame.extraRound) {
                                                // A crash vibrates for 200 ms and sets feedback 2.
                                                // The first crash with dropReady set stops the
                                                // player and starts the drop sequence with a 70 ms
                                                // timer; later crashes keep the player idle and
                                                // continue the drop.
                                                if (pg.player.hasCrashed()) {
                                                    Platform.vibrate(200);
                                                    pg.feedback = 2;
                                                    if (!pg.dropping && pg.dropReady) {
                                                        pg.player.setMode(1);
                                                        pg.player.setState(0);
                                                        pg.player.setIdle(true);
                                                        pg.player.startDrop();
                                                        pg.pendingPieces = 0;
                                                        pg.dropReady = false;
                                                        pg.dropping = true;
                                                        pg.dropTimer = 70;
                                                    } else {
                                                        pg.player.setIdle(true);
                                                        pg.player.continueDrop();
                                                    }
                                                }
                                                if (event != -1) {
                                                    switch (event) {
                                                        // Event 6 collects a chain at the player's cell. The
                                                        // points are the cleared count times the multiplier,
                                                        // for example 4 × 2 = 8, and a player with a
                                                        // multiplier also gets a text such as "2x". When
                                                        // pendingPieces reaches 0, every piece counts as
                                                        // cleared and the field unlocks.
                                                        case 6: {
                                                            CursorPos cell = pg.player.getPosition();
                                                            int cleared;
                                                            if ((cleared = pg.field.collectChain(null, pg.player, false, cell.x,
                                                                    cell.y)) > 0) {
                                                                pg.showHint(8);
                                                                if (pg.player.hasMultiplier()) {
                                                                    pg.message = new StringBuffer()
                                                                            .append(pg.player.getMultiplier()).append("x")
                                                                            .toString();
                                                                    pg.addMessage(cell.x, cell.y);
                                                                    pg.feedback = 6;
                                                                } else {
                                                                    pg.feedback = 5;
                                                                }
                                                                int points = pg.addScore(cleared * pg.player.getMultiplier());
                                                                pg.pendingPieces--;
                                                                if (pg.pendingPieces == 0) {
                                                                    PuzzleGame.allCleared = true;
                                                                    pg.field.setLocked(false);
                                                                }
                                                                pg.message = new StringBuffer().append("+")
                                                                        .append(points).toString();
                                                                pg.addMessage(cell.x, cell.y);
                                                            }
                                                            pg.player.sync(pg.field);
                                                            pg.syncBoard();
                                                            break;
                                                        }
                                                        // Event 12 starts the finale only once every dropped
                                                        // piece has been collected; transitionTimer is set
                                                        // to length times speed.
                                                        case 12:
                                                            if (PuzzleGame.allCleared) {
                                                                pg.player.startFinale();
                                                                pg.player.setState(3);
                                                                pg.player.setFalling(1, true);
                                                                PuzzleGame.transitionTimer = pg.player.getLength()
                                                                        * pg.player.getSpeed();
                                                                pg.inFinale = true;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            } else {
                                                // Outside the extra round, every event goes to
                                                // handleEvent.
                                                pg.handleEvent(event);
                                            }
                                            // The piece results stored above are applied now,
                                            // after the player event has been handled.
                                            if (PuzzleGame.bossLevel && PuzzleGame.stage == PuzzleGame.bossStage) {
                                                for (int i = 0; i < pg.pieces.length; i++) {
                                                    if (pg.pieces[i].isActive()) {
                                                        pg.applyPieceResult(pg.player, i, pg.pieceResults[i]);
                                                    }
                                                }
                                            }
                                            // Any event re-attaches the player to the field; only
                                            // in classic mode, with a rail, does event 11 pass
                                            // true.
                                            if (event != -1) {
                                                if (PuzzleGame.gameMode == 1) {
                                                    if (pg.player.hasRail()) {
                                                        if (event == 11) {
                                                            pg.field.attach(pg.player, true);
                                                        } else {
                                                            pg.field.attach(pg.player, false);
                                                        }
                                                    } else {
                                                        pg.field.attach(pg.player, false);
                                                    }
                                                } else {
                                                    pg.field.attach(pg.player, false);
                                                }
                                            }
                                            if (PuzzleGame.gameMode == 1 && pg.player.needsRefill()) {
                                                pg.field.markSpecial(pg.player);
                                            }
                                            if (PuzzleGame.bossLevel && PuzzleGame.stage == PuzzleGame.bossStage
                                                    && PuzzleGame.bossPhase == 5) {
                                                // When the delay runs out, the special cells are
                                                // placed. Active pieces in state 6 retreat and the
                                                // other active pieces go to state 4, then the board
                                                // and pieces are refreshed.
                                                if (pg.bossDelay > 0) {
                                                    pg.bossDelay -= step;
                                                    if (pg.bossDelay <= 0) {
                                                        pg.bossDelay = 0;
                                                        pg.field.placeSpecial(pg.pieces, pg.player);
                                                        for (int i = 0; i < pg.pieces.length; i++) {
                                                            if (pg.pieces[i].isActive()) {
                                                                if (pg.pieces[i].getState() == 6) {
                                                                    pg.pieces[i].retreat();
                                                                } else {
                                                                    pg.pieces[i].setState(4);
                                                                }
                                                            }
                                                        }
                                                        pg.syncBoard();
                                                        pg.refreshPieces(true);
                                                    }
                                                } else if (!pg.player.isBusy() && pg.bossDelay == 0) {
                                                    boolean allWaiting = false;
                                                    for (int i = 0; i < pg.pieces.length; i++) {
                                                        if (pg.pieces[i].isActive()) {
                                                            allWaiting = true;
                                                            break;
                                                        }
                                                    }
                                                    if (allWaiting) {
                                                        for (int i = 0; i < pg.pieces.length; i++) {
                                                            if (pg.pieces[i].isActive()) {
                                                                if (pg.pieces[i].getState() != 3) {
                                                                    allWaiting = false;
                                                                }
                                                            }
                                                        }
                                                        if (allWaiting) {
                                                            pg.bossDelay = RandomUtil.between(1000, 4000);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Game over is acted on only when nothing is queued. Classic
                                    // mode first tries hint 11; if showHint returns false, it
                                    // queues the results during an extra round in play and the
                                    // game over menu otherwise. Challenge mode goes straight to
                                    // the results.
                                    if (pg.player.isGameOver() && pg.nextState == -1) {
                                        if (PuzzleGame.gameMode == 1) {
                                            if (!pg.showHint(11)) {
                                                if (PuzzleGame.extraPlaying) {
                                                    pg.scaleByDifficulty();
                                                    pg.computeResults();
                                                    pg.nextState = 2;
                                                } else {
                                                    pg.nextState = 3;
                                                }
                                            }
                                        } else if (PuzzleGame.gameMode == 2) {
                                            pg.scaleByDifficulty();
                                            pg.computeResults();
                                            pg.nextState = 2;
                                        }
                                    }
                                    outcome = 0;
                                }
                            }
                        } else {
                            outcome = 0;
                        }
                    }
                }
                boolean resetFeedback;
                // Feedback codes 1 to 8 are reset to 0 at the end of every update, including
                // frames that broke out of the update block; other values are kept.
                switch (game.feedback) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        resetFeedback = true;
                        break;
                    default:
                        resetFeedback = false;
                        break;
                }
                if (resetFeedback) {
                    game.feedback = 0;
                }
                if (outcome == 1) {
                    return 5;
                }
                // Any outcome other than 1, 7, 8 or 9 falls through to the popup countdown and -1.
                if (outcome != 7 && outcome != 8 && outcome != 9) {
                    break;
                }
                return outcome;
            }
            case 37:
                // After a level change, game.refreshLevel runs once for the newly shown level.
                if (dirty) {
                    dirty = false;
                    game.refreshLevel();
                }
                // When the 500 ms ring turn ends, scrollingLeft is reset as well.
                if (scrollTimer > 0) {
                    scrollTimer -= dt;
                    if (scrollTimer <= 0) {
                        scrollTimer = 0;
                        scrollingLeft = false;
                    }
                }
                if (levelStarting) {
                    // A start completes when the start animation ends, or at once when the
                    // animation was set to null by a softkey start. The picked level then becomes
                    // PuzzleGame.currentLevel, progress is saved, and -2 leaves the screen.
                    boolean done = false;
                    if (startAnimation != null) {
                        startAnimation.update(dt);
                        if (startAnimation.isFinished()) {
                            done = true;
                        }
                    } else {
                        done = true;
                    }
                    if (done) {
                        PuzzleGame.currentLevel = currentLevel;
                        levelStarting = false;
                        saveProgress();
                        return -2;
                    }
                }
                // Back saves progress and returns 17 to the caller.
                if (backToMenuRequested) {
                    backToMenuRequested = false;
                    saveProgress();
                    return 17;
                }
                // These sprites update only when neither a start nor a back request has ended the
                // frame.
                counterSprite.update(dt);
                leftButtonSprite.update(dt);
                rightButtonSprite.update(dt);
                startButtonSprite.update(dt);
                break;
            default:
                break;
        }

        // The unlock popup is disposed once its 2000 ms have passed, whichever screen is showing.
        if (popupTimer > 0) {
            popupTimer -= dt;
            if (popupTimer <= 0) {
                if (popup != null) {
                    popup.dispose();
                    popup = null;
                }
            }
        }
        return -1;
    }

    /**
     * Draws screen screenId through the platform Painter bound to g. Most screens need the parts
     * their loadMenu group built: the splash animations, the record lists, the MoreGames pages,
     * the game field and sprites, or the picker sprites.
     */
    public final void paintScreen(int screenId, Graphics g) {
        Painter ctx = Platform.getPainter();
        ctx.setGraphics(g);

        switch (screenId) {
            case 20:
                // Splashes are drawn centred on a filled screen.
                ctx.setColor(16777215);
                ctx.fillRect(0, 0, Platform.screenWidth(), Platform.screenHeight());
                background.draw(Platform.screenWidth() >> 1, Platform.screenHeight() >> 1);
                return;
            case 21: {
                ctx.setColor(16777215);
                ctx.fillRect(0, 0, Platform.screenWidth(), Platform.screenHeight());
                overlay.draw(Platform.screenWidth() >> 1, Platform.screenHeight() >> 1);
                return;
            }
            case 22:
            case 38: {
                PuzzleGame.drawBackground(g);
                // The table follows currentScreen from onCommand. The title is drawn a quarter of
                // labelHeight from the top, and anchor 17 centres it horizontally.
                switch (currentScreen) {
                    case 22:
                        titleLabel.drawString(g, recordTitles[0], Platform.screenWidth() >> 1, labelHeight >> 2, 17);
                        if (menus[0] != null) {
                            menus[0].paint(g);
                        }
                        if (menus[1] != null) {
                            menus[1].paint(g);
                        }
                        if (menus[2] != null) {
                            menus[2].paint(g);
                            return;
                        }
                        break;
                    case 38:
                        titleLabel.drawString(g, recordTitles[1], Platform.screenWidth() >> 1, labelHeight >> 2, 17);
                        if (challengeRecords != null) {
                            challengeRecords.paint(g);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 23:
            case 24: {
                clearScreen();
                // The error (-1) and nolink (-2) pages are painted from the screen origin.
                if (MoreGames.shownIndex < 0) {
                    if (MoreGames.shownIndex == -1) {
                        MoreGames.errorPage.paintAt(g, 0, 0);
                    }
                    if (MoreGames.shownIndex == -2) {
                        MoreGames.noLinkPage.paintAt(g, 0, 0);
                    }
                    return;
                }
                if (MoreGames.activePage != null) {
                    int offset = 0;
                    // With more than one page, the content moves right by the arrow width plus 5
                    // to leave room for the left arrow.
                    if (MoreGames.pageCount > 1) {
                        offset = MoreGames.rightArrow.getWidth() + 5;
                    }
                    MoreGames.activePage.paintAt(g, offset, 0);
                    if (MoreGames.shownIndex > -1 && MoreGames.pageCount > 1) {
                        // The arrows move inward by timer / 120 % 5, between 0 and 4 pixels,
                        // changing every 120 ms: a timer of 480 gives 4 and 600 gives 0. Anchors 6
                        // and 10 place the left and right edges, vertically centred.
                        int bounce = MoreGames.timer / 120 % 5;
                        g.drawImage(MoreGames.leftArrow, 5 - bounce, Platform.screenHeight() / 2, 6);
                        g.drawImage(MoreGames.rightArrow, Platform.screenWidth() - 5 + bounce,
                                Platform.screenHeight() / 2, 10);
                    }
                }
                return;
            }
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
            case 35:
            case 36:
                clearScreen();
                // The info panel screens, and also 35 and 36, draw the panel's menu only while the
                // panel is visible.
                if (infoPanel.visible && infoPanel.menu != null) {
                    infoPanel.menu.paintAt(g, 0, 0);
                }
                return;
            case 28: {
                PuzzleGame pg = this.game;
                int screenW = Platform.screenWidth();
                int screenH = Platform.screenHeight();
                ctx.reset();
                int level = PuzzleGame.currentLevel;
                int stageIndex = PuzzleGame.stage - 1;
                int diff = difficulty;
                ctx.setColor(0);
                ctx.fillRect(0, 0, screenW, screenH);
                int shakeY = 0;
                // The shake moves the whole field vertically.
                if (pg.player.isShaking()) {
                    shakeY = pg.player.getShakeOffset();
                }

                int oldDx = 0;
                int newDx = 0;
                int oldStage = 0;
                int newStage = 0;
                boolean sliding = false;
                // In classic mode, a slide between stages moves by 14 cells over 1500 units of
                // transitionTimer. With 16 pixel cells that is 224 pixels, and at timer 750 the
                // stages have moved 112. State 5 moves on to the next stage with the old one
                // leaving to the left; state 4 goes back to the previous stage.
                if (PuzzleGame.gameMode == 1 && (pg.player.getState() == 4 || pg.player.getState() == 5)
                        && PuzzleGame.transitionTimer > 0) {
                    sliding = true;
                    int slideWidth = 14 * pg.field.getCellWidth();
                    int slid = slideWidth - slideWidth * PuzzleGame.transitionTimer / 1500;
                    if (pg.player.getState() == 5) {
                        oldDx = -slid;
                        newDx = slideWidth - slid;
                        oldStage = PuzzleGame.stage - 1;
                        newStage = PuzzleGame.stage;
                    } else if (pg.player.getState() == 4) {
                        oldDx = slid;
                        newDx = -slideWidth + slid;
                        oldStage = PuzzleGame.stage - 1;
                        newStage = PuzzleGame.stage - 2;
                    }
                }

                // The field's begin and end calls bracket all field drawing, with one pair per
                // layer while sliding.
                if (pg.field != null) {
                    if (sliding) {
                        pg.field.beginLayer(oldDx, shakeY);
                        pg.field.beginLayer(newDx, shakeY);
                    } else {
                        pg.field.begin(shakeY);
                    }
                } else {
                    // Without a field, the screen is filled with one of four colours, chosen by
                    // the level's group of four in classic mode or by difficulty in challenge
                    // mode.
                    if (PuzzleGame.gameMode == 1) {
                        if (level <= 4) {
                            g.setColor(4508409);
                        } else if (level <= 8) {
                            g.setColor(7184647);
                        } else if (level <= 12) {
                            g.setColor(7854302);
                        } else {
                            g.setColor(16751412);
                        }
                    } else if (PuzzleGame.gameMode == 2) {
                        if (diff == 0) {
                            g.setColor(4508409);
                        } else if (diff == 1) {
                            g.setColor(7184647);
                        } else if (diff == 2) {
                            g.setColor(7854302);
                        } else {
                            g.setColor(16751412);
                        }
                    }
                    g.fillRect(0, 0, screenW, screenH);
                }

                if (pg.field != null) {
                    if (PuzzleGame.transitionTimer > 0 && PuzzleGame.gameMode == 1
                            && (pg.player.getState() == 4 || pg.player.getState() == 5)) {
                        // slideOffset takes the new stage's offset, or the old stage's offset when
                        // the old stage index is 1.
                        PuzzleGame.slideOffset = newDx;
                        if (oldStage == 1) {
                            PuzzleGame.slideOffset = oldDx;
                        }
                        pg.field.drawStage(pg.player, oldStage, oldDx, shakeY, false);
                        // The edge is drawn just after the lower-numbered of the two stages: with
                        // true when that is the old stage, and with false when it is the new one.
                        if (oldStage < newStage) {
                            pg.field.drawEdge(oldDx, shakeY, pg.field.getWidth(), pg.field.getHeight(), true);
                        }
                        pg.field.drawStage(pg.player, newStage, newDx, shakeY, true);
                        if (newStage < oldStage) {
                            pg.field.drawEdge(newDx, shakeY, pg.field.getWidth(), pg.field.getHeight(), false);
                        }
                        pg.field.drawPieces(g, pg.player, oldStage, oldDx, shakeY);
                        pg.field.drawPieces(g, pg.player, newStage, newDx, shakeY);
                    } else {
                        // A normal frame prepares the stage, then draws boss pieces on the boss
                        // stage of a classic boss level and ordinary pieces everywhere else.
                        pg.field.prepare(pg.player, stageIndex, shakeY);
                        if (PuzzleGame.gameMode == 1) {
                            if (PuzzleGame.bossLevel && PuzzleGame.stage == PuzzleGame.bossStage) {
                                pg.field.drawBossPieces(g, pg.player, pg.pieces, PuzzleGame.bossPhase, stageIndex, 0,
                                        shakeY);
                            } else {
                                pg.field.drawPieces(g, pg.player, stageIndex, 0, shakeY);
                            }
                        } else {
                            pg.field.drawPieces(g, pg.player, stageIndex, 0, shakeY);
                        }
                    }
                }

                if (pg.field != null) {
                    if (sliding) {
                        pg.field.endLayer(oldDx, shakeY);
                        pg.field.endLayer(newDx, shakeY);
                    } else {
                        pg.field.end(shakeY);
                    }
                }
                // The tap marker is drawn over the field at the last tap point.
                if (pg.cursorVisible) {
                    pg.footerSprite.drawAt(g, pg.cursorX, pg.cursorY);
                }
                if (PuzzleGame.gameMode == 1) {
                    // The HUD is hidden while the results dialog is up; during an extra round in
                    // play, only the score is drawn.
                    if (PuzzleGame.dialogState != 2) {
                        if (PuzzleGame.extraPlaying) {
                            pg.font.drawString(g, new StringBuffer().append(pg.score).append("").toString(),
                                    Platform.screenWidth() - 5, pg.hudY, 24);
                        } else {
                            int barY = pg.hudY;
                            // The bar fills fullRows out of PuzzleGame.rowTarget. fullRows is the
                            // length, the segment count while dropping, 0 once the game is over,
                            // and at least the cleared count while flipped or clearing. With 6 of
                            // 12 rows on a 100 pixel frame, the fill is 50 pixels.
                            int fullRows = pg.player.getLength();
                            if (pg.player.isDropping()) {
                                fullRows = pg.player.getSegmentCount();
                            } else if (pg.player.isGameOver()) {
                                fullRows = 0;
                            }
                            if (PuzzleGame.gameMode == 1 && (pg.player.isFlipped() || pg.player.getState() == 3)) {
                                fullRows = pg.player.getClearedCount();
                                if (pg.player.getLength() > fullRows) {
                                    fullRows = pg.player.getLength();
                                }
                            }

                            pg.headerSprite.setFrame(0);
                            pg.headerSprite.drawAt(g, 5, barY);
                            // The clip is saved, narrowed to the fill width for frame 1, then
                            // restored so later drawing is not cut off.
                            int cx = g.getClipX();
                            int cy = g.getClipY();
                            int cw = g.getClipWidth();
                            int ch = g.getClipHeight();
                            pg.headerSprite.setFrame(1);
                            int fillWidth = fullRows * pg.headerSprite.getFrameWidth() / PuzzleGame.rowTarget;
                            g.setClip(3, pg.hudY, fillWidth, pg.headerSprite.getFrameHeight());
                            pg.headerSprite.drawAt(g, 5, barY);
                            g.setClip(cx, cy, cw, ch);

                            if (PuzzleGame.pendingClear) {
                                pg.rowSprite.drawAt(g, 5, barY);
                            }

                            int comboX = pg.comboX;
                            int comboY = pg.comboY;
                            // Combo icons are laid out in slot order, comboSprite width + 1 apart,
                            // and empty slots still keep their space.
                            if (pg.comboSprites != null) {
                                for (int i = 0; i < pg.comboSprites.length; i++) {
                                    if (pg.comboSprites[i] != null) {
                                        pg.comboSprites[i].drawAt(g, comboX, comboY);
                                    }
                                    comboX += pg.comboSprite.getWidth() + 1;
                                }
                            }

                            // Anchor 24 puts the right edge of the score 5 pixels from the screen
                            // edge; challenge mode centres it with anchor 17.
                            pg.font.drawString(g, new StringBuffer().append(pg.score).append("").toString(),
                                    Platform.screenWidth() - 5, pg.hudY, 24);
                        }
                    }
                } else if (PuzzleGame.gameMode == 2 && PuzzleGame.dialogState != 2) {
                    pg.font.drawString(g, new StringBuffer().append(pg.score).append("").toString(),
                            Platform.screenWidth() >> 1, pg.hudY, 17);
                }
                pg.drawMessages(g);

                if (pg.dialog != null) {
                    int screenWidth = Platform.screenWidth();
                    int screenHeight = Platform.screenHeight();
                    // The results dialog grows around the centre of its own bounds; at progress
                    // 500, a 192 wide dialog is drawn 96 wide. The score sprite sits at the bottom
                    // centre of the screen.
                    if (PuzzleGame.dialogState == 2) {
                        // The dialog frame grows from its centre as dialogProgress goes to 1000. The
                        // content is drawn only once it is full size.
                        int w = pg.dialog.width * pg.dialogProgress / 1000;
                        int h = pg.dialog.height * pg.dialogProgress / 1000;
                        pg.drawPanel(pg.dialog.x + (pg.dialog.width >> 1) - (w >> 1),
                                pg.dialog.y + (pg.dialog.height >> 1) - (h >> 1), w, h);
                        if (pg.dialogProgress == 1000) {
                            pg.dialog.paint(g);
                        }
                        if (pg.scoreSprite != null) {
                            pg.scoreSprite.drawAt(g, screenWidth >> 1, screenHeight);
                            return;
                        }
                    } else {
                        // Other dialogs grow around the screen centre and, once at full size,
                        // paint at that computed position instead of their own bounds.
                        int w = pg.dialog.width * pg.dialogProgress / 1000;
                        int h = pg.dialog.height * pg.dialogProgress / 1000;
                        int x = screenWidth - w >> 1;
                        int y = screenHeight - h >> 1;
                        pg.drawPanel(x, y, w, h);
                        if (pg.dialogProgress == 1000) {
                            pg.dialog.paintAt(g, x, y);
                        }
                    }
                }
                return;
            }
            // Screens 31 to 34 only fill the screen with colour 0 here.
            case 31:
            case 32:
            case 33:
            case 34:
                ctx.setColor(0);
                ctx.fillRect(0, 0, Platform.screenWidth(), Platform.screenHeight());
                break;
            case 37: {
                // The picker lays out in the screen height minus 30, with the title at the centre
                // of that area.
                int screenW = Platform.screenWidth();
                int areaH = Platform.screenHeight() - 30;
                ctx.setColor(16777215);
                ctx.fillRect(0, 0, screenW, areaH);
                titleSprite.draw(screenW >> 1, areaH >> 1);

                // Each group of 4 levels uses 3 ring frames per slot. remaining falls from 3 to 0 as
                // the turn runs, and slot 0 turning right wraps from the last frame.
                int slot = (currentLevel - 1) % 4;
                // For level 6 the slot is 1 and the resting frame is 3. With 250 ms of turn left,
                // remaining is 1, giving frame 4 when moving left and frame 2 when moving right.
                // Slot 0 moving right counts down from the frame count, and a result past the last
                // frame wraps to 0: with 12 frames and 100 ms left, remaining is 0, so frame 12
                // becomes 0.
                int scrollPos;
                if (scrollTimer > 0) {
                    int remaining = 3 * scrollTimer / 500;
                    if (slot == 0) {
                        if (scrollingLeft) {
                            scrollPos = slot + remaining;
                        } else {
                            int frames = ringSprite.frameCount();
                            scrollPos = frames - remaining;
                            if (scrollPos > frames - 1) {
                                scrollPos = 0;
                            }
                        }
                    } else if (scrollingLeft) {
                        scrollPos = slot * 3 + remaining;
                    } else {
                        scrollPos = slot * 3 - remaining;
                    }
                } else {
                    scrollPos = slot * 3;
                }
                // A negative frame is clamped to 0.
                if (scrollPos < 0) {
                    scrollPos = 0;
                }

                int shift = 0;
                int shiftBottom = 0;
                // On areas 270 to 319 pixels high, the wheel moves down by 320 minus the height
                // and the start button by 9, so a 300 high area gives a shift of 20. loadMenu
                // group 7 uses the same values for the hit boxes, so both places must change
                // together.
                if (areaH >= 270 && areaH < 320) {
                    shift = 320 - areaH;
                    shiftBottom = 9;
                }

                ringSprite.setFrame(scrollPos);
                ringSprite.draw(screenW >> 1, (areaH >> 1) + shift);
                wheelSprite.draw(screenW >> 1, (areaH >> 1) + shift);

                // Round frame: levels 1 to 4 use frame 0, levels 5 to 8 frame 1, and so on.
                int roundIndex = (currentLevel - 1) / 4;
                roundSprite.setFrame(roundIndex);
                roundSprite.draw(screenW >> 1, (areaH >> 1) + shift);

                // The arrows are drawn disabled at level 1 and at maxLevel.
                if (currentLevel > 1) {
                    leftButtonSprite.draw(screenW >> 1, (areaH >> 1) + shift);
                } else {
                    leftDisabledSprite.draw(screenW >> 1, (areaH >> 1) + shift);
                }

                if (currentLevel < maxLevel) {
                    rightButtonSprite.draw(screenW >> 1, (areaH >> 1) + shift);
                } else {
                    rightDisabledSprite.draw(screenW >> 1, (areaH >> 1) + shift);
                }

                // A level above maxLevel shows the lock, a start in progress shows its animation,
                // and otherwise the start button is shown.
                if (currentLevel > maxLevel) {
                    lockedSprite.draw(screenW >> 1, (areaH >> 1) + shiftBottom);
                } else if (levelStarting && startAnimation != null) {
                    startAnimation.draw(screenW >> 1, (areaH >> 1) + shiftBottom);
                } else {
                    startButtonSprite.draw(screenW >> 1, (areaH >> 1) + shiftBottom);
                }

                // The accumulated score is drawn centred at y -1.
                titleLabel.drawString(g, new StringBuffer().append("").append(game.scoreAccum).toString(),
                        Platform.screenWidth() >> 1, -1, 17);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Called on a screen change with the screen left, the screen entered and the new screen's
     * menu. It restores menu selections, sets partialRedraw, saves settings when leaving screen 4,
     * starts the music for the new screen, and stores activeMenu and currentScreen.
     */
    public final void onCommand(int fromScreen, int toScreen, Menu menu) {
        switch (toScreen) {
            case 0:
            case 36:
                partialRedraw = false;
                // Coming back from the links screen selects row 7, the menu 0 row shown once links
                // exist and have been visited; otherwise the row saved by commands 22 and 23 is
                // restored once.
                if (fromScreen == 24) {
                    menu.setSelected(7);
                    break;
                }
                if (selectedItem != -1) {
                    menu.setSelected(selectedItem);
                    selectedItem = -1;
                }
                break;
            case 4:
            case 10:
                partialRedraw = false;
                break;
            case 16:
                menu.setSelected(1);
                break;
            case 28:
                // Only the game screen keeps partial redraws.
                partialRedraw = true;
                break;
            case 34:
                // Entering screen 34 marks the canvas as closing.
                AppCanvas.instance.closing = true;
                break;
            default:
                break;
        }

        // Leaving screen 4 stores settings, so the language and toggles are on disk.
        if (fromScreen == 4) {
            saveSettings();
        }
        // previousScreen is stored before playMusicFor runs, because playMusicFor checks it for
        // 24.
        previousScreen = fromScreen;

        // After a link was opened from screen 24, leaving 24 starts no music.
        if (!(suppressMusic && fromScreen == 24)) {
            playMusicFor(toScreen);
        }

        activeMenu = menu;
        currentScreen = toScreen;
    }

    /**
     * Handles key input, where kind is the event kind: 0 press, 1 release, 3 softkey.
     */
    public final void onKeyEvent(int screenId, int key, int kind) {
        // keyCode is the platform's number key code for key; skipPressed is a press of code 53 or
        // softkey 0.
        int keyCode = Platform.toNumKey(key);
        boolean skipPressed = (kind == 0 && keyCode == 53) || (kind == 3 && Platform.softkeyOf(key) == 0);
        switch (screenId) {
            case 0:
                // Screen 0 records presses only when platform property 16 exists. The newest code
                // is stored at cheatIndex modulo the length, and the buffer is compared from the
                // slot after it, the oldest entry, so the last presses must match the sequence in
                // order. With length 10, the tenth press writes slot 9 and compares slots 0 to 9;
                // the eleventh writes slot 0 and compares from slot 1.
                if (kind == 0 && Platform.getProperty(16) != null) {
                    if (cheatInput == null) {
                        cheatInput = new int[cheatSequence.length];
                    }
                    cheatInput[cheatIndex % cheatSequence.length] = keyCode;

                    boolean mismatch = false;
                    for (int i = 0; i < cheatSequence.length && !mismatch; i++) {
                        if (cheatInput[(cheatIndex + i + 1) % cheatSequence.length] != cheatSequence[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                        cheatActivated = true;
                        game.cheatEnabled = true;

                        // The popup is three quarters of the width and three quarters of the
                        // height minus the softkeys, centred and shown for 2000 ms. On a 240 by
                        // 320 screen with 20 pixel softkeys, it is 180 by 220 at (30, 50).
                        int w = Platform.screenWidth() - (Platform.screenWidth() >> 2);
                        int h = Platform.screenHeight() - (Platform.screenHeight() >> 2) - Platform.softkeyHeight();
                        int x0 = Platform.screenWidth() - w >> 1;
                        int y0 = Platform.screenHeight() - h >> 1;
                        popupTimer = 2000;
                        popup = new Menu();
                        popup.init(1, 1, 3);
                        popup.setItem(0, 1, Platform.getString(23), null, -1);
                        popup.commands[0] = 1;
                        popup.setType(AppCanvas.T_POPUP);
                        popup.setBounds(x0, y0, w, h);
                    }
                    // cheatIndex grows on every press, whether it matched or not.
                    cheatIndex++;
                }
                break;
            case 8:
                // On screen 8, codes 50 and 56 switch the platform language straight away to the
                // entry of the menu's selected row.
                if (kind == 0 && (keyCode == 50 || keyCode == 56)) {
                    int index = activeMenu.selectedIndex;
                    Platform.setLanguage(Platform.languages()[index][1]);
                    return;
                }
                break;
            case 20:
            case 21:
                if (skipPressed) {
                    skipKey = true;
                    return;
                }
                break;
            case 22:
            case 38:
                // Presses and releases go to the lists of the table shown; the back softkey is
                // deferred to updateScreen through backPending.
                if (kind == 0 || kind == 1) {
                    if (screenId == 22) {
                        if (menus[0] != null) {
                            menus[0].keyEvent(key, kind);
                        }
                        if (menus[1] != null) {
                            menus[1].keyEvent(key, kind);
                        }
                        if (menus[2] != null) {
                            menus[2].keyEvent(key, kind);
                        }
                    } else if (challengeRecords != null) {
                        challengeRecords.keyEvent(key, kind);
                    }
                }
                if (kind == 3 && key == AppCanvas.SK_BACK) {
                    backPending = true;
                    return;
                }
                break;
            case 23:
            case 24:
                if (MoreGames.activePage != null) {
                    if (MoreGames.pages != null) {
                        // On a link page, codes 52 and 54 step wantedIndex back or forward with
                        // wrap-around; with 3 pages, going back from 0 gives 2. The key is still
                        // passed to the active page, and updateScreen makes the switch.
                        int pageKey = 0;
                        if (kind == 0) {
                            pageKey = Platform.toNumKey(key);
                        }
                        if (MoreGames.shownIndex >= 0) {
                            if (pageKey == 52) {
                                if (--MoreGames.wantedIndex < 0) {
                                    MoreGames.wantedIndex = MoreGames.pages.length - 1;
                                }
                            } else if (pageKey == 54 && ++MoreGames.wantedIndex > MoreGames.pages.length - 1) {
                                MoreGames.wantedIndex = 0;
                            }
                        }
                    }
                    MoreGames.activePage.keyEvent(key, kind);
                }
                return;
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
                // Keys reach the info panel menu only while the panel is visible and not busy.
                if (infoPanel.visible && !infoPanel.busy) {
                    if (infoPanel.menu != null) {
                        infoPanel.menu.keyEvent(key, kind);
                    }
                    return;
                }
                return;
            case 28: {
                PuzzleGame pg = game;
                // A fully opened dialog takes every key; while it is still growing, keys fall
                // through to game input.
                if (pg.dialog != null && pg.dialogProgress == 1000) {
                    pg.dialog.keyEvent(key, kind);
                    return;
                }
                // Presses set an inputState bit and a pressed flag: 50 sets bit 4, 52 bit 1, 53
                // bit 0x10, 54 bit 2 and 56 bit 8. A release clears the bit only if the frame has
                // already used the press.
                if (pg.inputEnabled) {
                    if (kind == 0) {
                        switch (keyCode) {
                            case 50:
                                pg.inputState |= 4;
                                pg.upPressed = true;
                                break;
                            case 52:
                                pg.inputState |= 1;
                                pg.leftPressed = true;
                                break;
                            case 53:
                                pg.inputState |= 0x10;
                                pg.firePressed = true;
                                break;
                            case 54:
                                pg.inputState |= 2;
                                pg.rightPressed = true;
                                break;
                            case 56:
                                pg.inputState |= 8;
                                pg.downPressed = true;
                                break;
                            default:
                                break;
                        }
                    } else if (kind == 1) {
                        switch (keyCode) {
                            case 50:
                                if (!pg.upPressed) {
                                    pg.inputState &= ~4;
                                }
                                break;
                            case 52:
                                if (!pg.leftPressed) {
                                    pg.inputState &= ~1;
                                }
                                break;
                            case 53:
                                if (!pg.firePressed) {
                                    pg.inputState &= ~0x10;
                                }
                                break;
                            case 54:
                                if (!pg.rightPressed) {
                                    pg.inputState &= ~2;
                                }
                                break;
                            case 56:
                                if (!pg.downPressed) {
                                    pg.inputState &= ~8;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                // With the unlock flag set, no dialog open and classic mode active, code 48
                // requests a continue and 57 a free one. Every press returns here, so only other
                // kinds reach the softkey check.
                if (kind == 0) {
                    switch (keyCode) {
                        case 48:
                            if (pg.cheatEnabled && pg.dialog == null && PuzzleGame.gameMode == 1) {
                                pg.continueRequested = true;
                                return;
                            }
                            break;
                        case 57:
                            if (pg.cheatEnabled && pg.dialog == null && PuzzleGame.gameMode == 1) {
                                pg.continueRequested = true;
                                pg.freeContinue = true;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (kind == 3) {
                    // Softkeys are stored for updateScreen, which checks them for the pause
                    // softkey.
                    pg.lastInput = key;
                }
                return;
            }
            case 31:
            case 32:
            case 33:
            case 37:
                // Picker keys: 54 and 52 step the level within 1 to 16 and start a 500 ms turn,
                // even past maxLevel; 53 starts an unlocked level with its animation; and 48,
                // after the unlock sequence, opens all 16 levels.
                if (kind == 0) {
                    if (keyCode == 54) {
                        if (currentLevel < 16) {
                            scrollingLeft = false;
                            currentLevel++;
                            scrollTimer = 500;
                            dirty = true;
                            return;
                        }
                        break;
                    }
                    if (keyCode == 52) {
                        if (currentLevel > 1) {
                            scrollingLeft = true;
                            currentLevel--;
                            scrollTimer = 500;
                            dirty = true;
                            return;
                        }
                        break;
                    }
                    if (keyCode == 53) {
                        if (currentLevel <= maxLevel) {
                            levelStarting = true;
                            startAnimation.play(0);
                            return;
                        }
                        break;
                    }
                    if (keyCode == 48 && cheatActivated) {
                        dirty = true;
                        maxLevel = 16;
                        return;
                    }
                    break;
                }
                // The select softkey, or code 53 arriving with any kind other than a press, starts
                // an unlocked level without the animation.
                if (kind == 3 && key == AppCanvas.SK_SELECT) {
                    if (currentLevel <= maxLevel) {
                        startAnimation = null;
                        levelStarting = true;
                        return;
                    }
                    break;
                }
                if (keyCode == 53) {
                    if (currentLevel <= maxLevel) {
                        startAnimation = null;
                        levelStarting = true;
                        return;
                    }
                    break;
                }
                if (kind == 3 && key == AppCanvas.SK_BACK) {
                    backToMenuRequested = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes a pointer event at (x, y) by screen. Lists, pages and dialogs receive it, while the
     * splashes, the picker, screen 8 and the board act only on type 0.
     */
    public final void onPointerEvent(int screenId, int x, int y, int type) {
        switch (screenId) {
            case 8:
                // A tap on screen 8 applies the language of the selected row, as keys 50 and 56
                // do.
                if (type == 0) {
                    int index = activeMenu.selectedIndex;
                    Platform.setLanguage(Platform.languages()[index][1]);
                    return;
                }
                break;
            case 20:
            case 21:
                if (type == 0) {
                    skipKey = true;
                    return;
                }
                break;
            case 22:
            case 38:
                // Only types 0 and 1 are passed to the record lists.
                if (type != 0 && type != 1) {
                    break;
                }
                if (screenId == 22) {
                    if (menus[0] != null) {
                        menus[0].pointerEvent(x, y, type);
                    }
                    if (menus[1] != null) {
                        menus[1].pointerEvent(x, y, type);
                    }
                    if (menus[2] != null) {
                        menus[2].pointerEvent(x, y, type);
                        return;
                    }
                    break;
                }
                if (challengeRecords != null) {
                    challengeRecords.pointerEvent(x, y, type);
                    return;
                }
                break;
            case 23:
            case 24:
                if (MoreGames.activePage != null) {
                    // Taps beside the page flip between the linked pages
                    if (type == 0 && MoreGames.shownIndex != -1 && MoreGames.links.length > 1
                            && y >= Platform.screenHeight() - MoreGames.leftArrow.getHeight() >> 1
                            && y <= Platform.screenHeight() + MoreGames.leftArrow.getHeight() >> 1) {
                        // The arrow band is centred on the screen height: with a 320 high screen
                        // and 20 high arrows, it covers y 150 to 170. A tap in the band within the
                        // arrow width plus 5 of either edge steps wantedIndex with wrap-around and
                        // is not passed on. The band is not checked on the error page or with
                        // fewer than two links.
                        if (x <= MoreGames.leftArrow.getWidth() + 5) {
                            if (--MoreGames.wantedIndex < 0) {
                                MoreGames.wantedIndex = MoreGames.pages.length - 1;
                            }
                            return;
                        }
                        if (x >= Platform.screenWidth() - MoreGames.rightArrow.getWidth() - 5) {
                            if (++MoreGames.wantedIndex > MoreGames.pages.length - 1) {
                                MoreGames.wantedIndex = 0;
                            }
                            return;
                        }
                    }
                    MoreGames.activePage.pointerEvent(x, y, type);
                }
                return;
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
                if (infoPanel.visible && !infoPanel.busy) {
                    if (infoPanel.menu != null) {
                        infoPanel.menu.pointerEvent(x, y, type);
                    }
                    return;
                }
                return;
            case 28: {
                PuzzleGame pg = game;
                // The dialog gets every pointer event. A tap is still queued for the cursor if
                // input is on, no earlier tap is waiting and y is on the screen.
                if (pg.dialog != null) {
                    pg.dialog.pointerEvent(x, y, type);
                }
                if (type == 0 && pg.inputEnabled && !pg.pointerPending && y < Platform.screenHeight()) {
                    pg.pendingX = x;
                    pg.pendingY = y;
                    pg.pointerPending = true;
                }
                return;
            }
            case 35:
            case 36:
                return;
            case 37:
                if (type == 0) {
                    // The hit boxes are computed in loadMenu group 7. The left button is checked
                    // after the right, so an overlap goes to the right one.
                    if (x >= rightX && x <= rightX + rightW && y >= rightY && y <= rightY + rightH) {
                        // A tap on the right arrow steps up to at most 16, and one on the left
                        // down to at least 1, each starting the 500 ms turn; a tap on the start
                        // button starts an unlocked level with its animation.
                        if (currentLevel < 16) {
                            scrollingLeft = false;
                            currentLevel++;
                            scrollTimer = 500;
                            dirty = true;
                            return;
                        }
                        break;
                    }
                    if (x >= leftX && x <= leftX + leftW && y >= leftY && y <= leftY + leftH) {
                        if (currentLevel > 1) {
                            currentLevel--;
                            scrollTimer = 500;
                            scrollingLeft = true;
                            dirty = true;
                            return;
                        }
                        break;
                    }
                    if (x >= startButtonX && x <= startButtonX + startButtonW && y >= startButtonY && y <= startButtonY + startButtonH
                            && currentLevel <= maxLevel) {
                        levelStarting = true;
                        startAnimation.play(0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Answers whether a command is available, but commands 50 and 52 also act: 50 advances the
     * level or sets up the extra round, and 52 starts the first game, both saving progress. Call
     * it once per decision.
     */
    public final boolean isCommandEnabled(int commandId) {
        switch (commandId) {
            case 39:
                return languageIndex == -1;
            case 40:
                return infoEnabled;
            case 41:
                return true;
            case 42:
                return infoPanel.option(3);
            case 43:
                return infoPanel.option(5);
            case 44:
                return false;
            case 45:
                return false;
            case 46:
                return true;
            case 47:
            case 48:
            case 49:
                return false;
            case 50:
                // After the results, a finished extra round advances and saves like a normal win.
                // An extra round not yet played instead sets up stage 4 from block 3's start cell
                // and direction, resets the player and board, and returns false so play continues.
                if (PuzzleGame.extraRound) {
                    if (PuzzleGame.extraFinished) {
                        advanceLevel();
                        saveProgress();
                        return true;
                    }
                    PuzzleGame pg = game;
                    PuzzleGame.collectedCount = 0;
                    PuzzleGame.stage = 4;
                    PuzzleGame.clearing = false;
                    PuzzleGame.allCleared = false;
                    pg.inFinale = false;
                    PuzzleGame.pendingClear = false;
                    PuzzleGame.extraPlaying = true;
                    pg.dropReady = true;

                    byte[] cells = pg.blocks[3].startPos;
                    byte direction = (byte) pg.blocks[3].startDirection;
                    pg.player.setStart(cells[0], cells[1], direction);
                    pg.player.reset();
                    pg.field.attach(pg.player, false);
                    pg.player.setMode(1);
                    pg.syncBoard();
                    pg.feedback = 0;
                    // If nextState is already 4, showHint is not called and the extra label
                    // replaces the queued hint; otherwise the label is queued only when
                    // showHint(2) returns false.
                    if (pg.nextState == 4 || !pg.showHint(2)) {
                        pg.currentLabel = pg.labelExtra;
                        pg.nextState = 1;
                    }
                    return false;
                }
                advanceLevel();
                saveProgress();
                return true;
            case 51:
                if (PuzzleGame.gameMode == 2) {
                    return false;
                }
                return true;
            case 52:
                // On the first run, command 52 starts level 1 straight away, clears firstRun and
                // saves.
                if (firstRun) {
                    PuzzleGame.currentLevel = 1;
                    game.startGame();
                    firstRun = false;
                    saveProgress();
                    return true;
                }
                return false;
            case 53:
                return true;
            case 54:
                return true;
            case 55:
                // Enabled only after a level advance and while not paused.
                if (paused) {
                    return false;
                }
                return advanceRequested;
            default:
                return false;
        }
    }

    /**
     * Moves the picker on after a win. The first win on level 16 sets finalLevelDone, clears
     * advanceRequested and returns the picker to level 1. Otherwise a level is unlocked only when
     * the picker level is the highest unlocked and below 16: level 3 of 3 unlocks 4 and shows it
     * with a ring turn, while level 2 of 5 changes nothing. The level 16 test uses
     * PuzzleGame.currentLevel; the unlock test uses the picker's currentLevel.
     */
    private void advanceLevel() {
        advanceRequested = true;
        if (!finalLevelDone && PuzzleGame.currentLevel == 16) {
            finalLevelDone = true;
            advanceRequested = false;
            currentLevel = 1;
            return;
        }
        if (currentLevel + 1 > maxLevel && maxLevel < 16) {
            maxLevel++;
            currentLevel = maxLevel;
            scrollTimer = 500;
        }
    }

    /**
     * Draws a menu screen: popup kinds 4 and 5 first get a full-screen fill, then the menu is
     * drawn, and on screen 0 the unlock popup goes on top.
     */
    public final void paintMenu(int screenId, Graphics g, Menu menu) {
        if (isPopup(menu)) {
            Painter ctx = Platform.getPainter();
            ctx.setColor(16777215);
            ctx.fillRect(0, 0, Platform.screenWidth(), Platform.screenHeight());
        }
        menu.paint(g);
        if (screenId == 0 && popup != null) {
            popup.paint(g);
        }
    }

    /**
     * Fills the whole screen with one colour through the shared Painter, before the info panel and
     * link pages are drawn.
     */
    private static void clearScreen() {
        Painter ctx = Platform.getPainter();
        ctx.setColor(16777215);
        ctx.fillRect(0, 0, Platform.screenWidth(), Platform.screenHeight());
    }

    /**
     * Carries out a menu command. Several cases read activeMenu, so it must be the menu that
     * issued the command.
     */
    public final void addMenuAction(int commandId) {
        switch (commandId) {
            case 2:
                moreGamesVisited = true;
                break;
            // Command 3 continues at the highest unlocked level in classic mode.
            case 3:
                currentLevel = maxLevel;
                PuzzleGame.currentLevel = maxLevel;
                PuzzleGame.gameMode = 1;
                game.startGame();
                break;
            case 4:
                paused = false;
                break;
            case 9:
                saveProgress();
                break;
            // Resume sets pg.paused so the game's next frame redraws the softkeys; a resumed label
            // is queued only when no dialog is open.
            case 10: {
                paused = false;
                PuzzleGame pg = game;
                pg.clearInput();
                pg.paused = true;
                pg.currentLabel = pg.labelResumed;
                if (PuzzleGame.dialogState == 0) {
                    pg.nextState = 1;
                }
                AppCanvas.instance.refresh();
                break;
            }
            case 11:
            case 28: {
                // Sound toggles: command 28 reads toggle 0 and command 11 toggle 1, the slots that
                // applyMenuItem fills for menus 4 and 10.
                int index = commandId == 28 ? 0 : 1;
                int toggle = activeMenu.toggles[index];
                applySound(toggle != 0);
                Platform.playSound(-1, 1);
                saveSettings();
                break;
            }
            case 12:
            case 13:
            case 29:
            case 30: {
                // Vibration toggles: command 30 reads slot 2 and the others slot 3. Settings are
                // saved before the 200 ms test vibration.
                int index = commandId == 30 ? 2 : 3;
                int toggle = activeMenu.toggles[index];
                Platform.setVibration(toggle != 0);
                saveSettings();
                Platform.vibrate(200);
                break;
            }
            case 14:
            case 31:
            case 33:
                resetProgress();
                break;
            case 15:
                paused = true;
                break;
            case 16:
                game.startGame();
                break;
            case 18:
                difficulty = 0;
                break;
            case 19:
                difficulty = 1;
                break;
            case 20:
                difficulty = 2;
                break;
            case 21:
                difficulty = 3;
                break;
            case 22:
                // Commands 22 and 23 remember the row so that onCommand can restore it; command 23
                // also starts a challenge game.
                selectedItem = activeMenu.selectedIndex;
                PuzzleGame.gameMode = 1;
                break;
            case 23:
                selectedItem = activeMenu.selectedIndex;
                PuzzleGame.gameMode = 2;
                game.startGame();
                break;
            case 24: {
                // Restart: the current mode restarts, floating texts are cleared, and input stays
                // off until the player has taken 3 steps.
                PuzzleGame pg = game;
                if (PuzzleGame.gameMode == 1) {
                    pg.resetGame();
                } else if (PuzzleGame.gameMode == 2) {
                    pg.restartMarathon();
                }
                if (pg.messages != null) {
                    for (int i = 0; i < pg.messages.length; i++) {
                        pg.messages[i] = "";
                    }
                }
                pg.inputEnabled = false;
                break;
            }
            case 25:
                PuzzleGame.gameMode = 2;
                game.startGame();
                break;
            case 26:
            case 27:
                dirty = true;
                break;
            case 32: {
                // Command 32 applies and saves a language only when it differs from the platform's
                // current one; command 36 always does.
                languageIndex = activeMenu.selectedIndex;
                if (languageIndex != Platform.currentLanguage()) {
                    host.applyLanguage(languageIndex);
                    saveSettings();
                }
                break;
            }
            case 34:
                applySound(true);
                break;
            case 35:
                applySound(false);
                break;
            case 36: {
                languageIndex = activeMenu.selectedIndex;
                host.applyLanguage(languageIndex);
                saveSettings();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns the text for a menu row. Menu 3 row 0 uses string 18 in tablet mode, menu 0 row 0
     * shows the info panel text, and an empty string becomes null.
     */
    public final String getLabel(int menuId, int stringId, int row) {
        if (menuId == 3) {
            if (row == 0 && isTablet) {
                stringId = 18;
            }
        } else if (menuId == 0 && row == 0) {
            return infoPanel.getText();
        }
        String label = Platform.getString(stringId);
        if (label != null && label.length() == 0) {
            return null;
        }
        return label;
    }

    /**
     * Pass 1 sets the fonts of menus 7 and 8. Pass 2 sets the sound and vibration toggles of menus
     * 4 and 10 from the platform state, with any nonzero volume counting as sound on.
     */
    public final void applyMenuItem(int menuId, Menu menu, int pass) {
        if (pass == 1) {
            switch (menuId) {
                case 7:
                    menu.setFonts(null, titleFont, titleFont);
                    break;
                case 8:
                    menu.setFonts(null, titleFont, titleFont);
                    break;
                default:
                    break;
            }
        } else if (pass == 2) {
            boolean soundOn = Platform.getVolume() != 0;
            switch (menuId) {
                case 4:
                    menu.toggles[0] = soundOn ? 1 : 0;
                    menu.toggles[2] = Platform.isVibrationOn() ? 1 : 0;
                    break;
                case 10:
                    menu.toggles[1] = soundOn ? 1 : 0;
                    menu.toggles[3] = Platform.isVibrationOn() ? 1 : 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Screen 9 can be entered only when more than one language exists.
     */
    public static boolean canEnter(int screen) {
        switch (screen) {
            case 9:
                if (Platform.languages().length == 1) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Any change from or to screen 1 uses the ripple.
     */
    public static boolean usesRipple(int from, int to) {
        if (from == 1) {
            return true;
        }
        if (to == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns fixed values by key; key 0 is 1 until the font step of loadMenu group 0 has run, and
     * 0 after that.
     */
    public final int getTunable(int key) {
        switch (key) {
            case 0:
                return ready ? 0 : 1;
            case 2:
                return 0x32;
            case 3:
                return 0x04;
            case 4:
                return 0x14;
            case 5:
                return 0;
            case 6:
                return 0;
            case 7:
                return 1;
            case 8:
                return 0x0d;
            default:
                break;
        }
        return 0;
    }

    /**
     * Builds or loads the parts of a screen: group picks the resource group and step the step.
     */
    public final void loadMenu(int group, int step) {
        switch (group) {
            case 0:
                // ready stops a second run until releaseResources group 0 clears it.
                if (step == 0 && !ready) {
                    // If loading the small font fails, smallSystemFont stays in its place and ready is
                    // still set.
                    smallLabel = smallSystemFont;
                    try {
                        smallLabel = new BitmapFont(ResourceLoader.loadImage(65552), Platform.loadResource(65540), null,
                                16711680, 0);
                    } catch (IOException ignored) {
                    }
                    ready = true;
                }
                return;
            case 2:
                // Group 2 hands each step to the game; an IOException is printed and the step
                // ends.
                try {
                    game.loadStep(step);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                break;
            case 3:
                if (step == 0 && infoEnabled) {
                    infoPanel.start();
                }
                if (step == 3) {
                    // The shared menu animation is created once and kept across loads.
                    if (PuzzleGame.menuAnimation == null) {
                        PuzzleGame.menuAnimation = new Animation(ResourceLoader.load(131212, true));
                    }
                    return;
                }
                break;
            case 4:
                if (step == 0) {
                    background = new Animation(65554);
                    return;
                }
                if (step == 1) {
                    overlay = new Animation(131296);
                    return;
                }
                break;
            case 5:
            case 8:
                if (step == 0) {
                    // Groups 5 and 8 build the record tables step by step: steps 0 to 5 the
                    // classic lists, 6 to 9 the challenge list. Step 0 must come first, since the
                    // later classic steps index menus.
                    menus = new Menu[3];
                } else if (step == 1) {
                    menus[0] = new Menu();
                    menus[0].init(1, 5, 4);
                    menus[0].setType(AppCanvas.T_LIST);
                } else if (step == 2) {
                    menus[1] = new Menu();
                    menus[1].init(1, 5, 0);
                    menus[1].setType(AppCanvas.T_LIST);
                } else if (step == 3) {
                    menus[2] = new Menu();
                    menus[2].init(1, 5, 1);
                    menus[2].setType(AppCanvas.T_LIST);
                } else if (step == 4) {
                    // Pick the five best level scores in descending order
                    int[] levelBests = game.levelBest;
                    int top1 = -1;
                    int top2 = -1;
                    int top3 = -1;
                    int top4 = -1;
                    int top5 = -1;
                    // Five passes each pick the highest positive score not yet picked. Only a
                    // strictly greater score replaces the current pick, so ties keep the lower
                    // level. With bests {0, 50, 80, 50}, the picks are 2, 1 and 3, and the last
                    // two ranks stay -1.
                    for (int rank = 1; rank <= 5; rank++) {
                        for (int i = 0; i < levelBests.length; i++) {
                            if (levelBests[i] > 0) {
                                switch (rank) {
                                    case 1:
                                        if (top1 == -1) {
                                            top1 = i;
                                        } else if (levelBests[i] > levelBests[top1]) {
                                            top1 = i;
                                        }
                                        break;
                                    case 2:
                                        if (top2 == -1) {
                                            if (i != top1) {
                                                top2 = i;
                                            }
                                        } else if (levelBests[i] > levelBests[top2] && i != top1) {
                                            top2 = i;
                                        }
                                        break;
                                    case 3:
                                        if (top3 == -1) {
                                            if (i != top1 && i != top2) {
                                                top3 = i;
                                            }
                                        } else if (levelBests[i] > levelBests[top3] && i != top1 && i != top2) {
                                            top3 = i;
                                        }
                                        break;
                                    case 4:
                                        if (top4 == -1) {
                                            if (i != top1 && i != top2 && i != top3) {
                                                top4 = i;
                                            }
                                        } else if (levelBests[i] > levelBests[top4] && i != top1 && i != top2 && i != top3) {
                                            top4 = i;
                                        }
                                        break;
                                    case 5:
                                        if (top5 == -1) {
                                            if (i != top1 && i != top2 && i != top3 && i != top4) {
                                                top5 = i;
                                            }
                                        } else if (levelBests[i] > levelBests[top5] && i != top1 && i != top2 && i != top3 && i != top4) {
                                            top5 = i;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // A rank with no score shows "0" and its label shows "-".
                    if (top1 == -1) {
                        menus[0].setItem(0, 1, "0", null, 0);
                    } else {
                        menus[0].setItem(0, 1, new StringBuffer().append("").append(levelBests[top1]).toString(), null, 0);
                    }
                    if (top2 == -1) {
                        menus[0].setItem(1, 1, "0", null, 0);
                    } else {
                        menus[0].setItem(1, 1, new StringBuffer().append("").append(levelBests[top2]).toString(), null, 0);
                    }
                    if (top3 == -1) {
                        menus[0].setItem(2, 1, "0", null, 0);
                    } else {
                        menus[0].setItem(2, 1, new StringBuffer().append("").append(levelBests[top3]).toString(), null, 0);
                    }
                    if (top4 == -1) {
                        menus[0].setItem(3, 1, "0", null, 0);
                    } else {
                        menus[0].setItem(3, 1, new StringBuffer().append("").append(levelBests[top4]).toString(), null, 0);
                    }
                    if (top5 == -1) {
                        menus[0].setItem(4, 1, "0", null, 0);
                    } else {
                        menus[0].setItem(4, 1, new StringBuffer().append("").append(levelBests[top5]).toString(), null, 0);
                    }

                    for (int rank = 0; rank < 5; rank++) {
                        int level = -1;
                        switch (rank) {
                            case 0:
                                level = top1;
                                break;
                            case 1:
                                level = top2;
                                break;
                            case 2:
                                level = top3;
                                break;
                            case 3:
                                level = top4;
                                break;
                            case 4:
                                level = top5;
                                break;
                            default:
                                break;
                        }
                        if (level == -1) {
                            menus[1].setItem(rank, 1, "-", null, 0);
                        } else {
                            // Index level gives the label group level/4+1 and the entry level%4+1. For
                            // example, level = 6 gives "2-3".
                            String label = (level < 4) ? "1-" : ((level < 8) ? "2-" : ((level < 12) ? "3-" : "4-"));
                            if (level == 0 || level == 4 || level == 8 || level == 12) {
                                label = new StringBuffer().append(label).append("1").toString();
                            } else if (level == 1 || level == 5 || level == 9 || level == 13) {
                                label = new StringBuffer().append(label).append("2").toString();
                            } else if (level == 2 || level == 6 || level == 10 || level == 14) {
                                label = new StringBuffer().append(label).append("3").toString();
                            } else if (level == 3 || level == 7 || level == 11 || level == 15) {
                                label = new StringBuffer().append(label).append("4").toString();
                            }
                            menus[1].setItem(rank, 1, label, null, 0);
                        }
                    }

                    // The third list holds only five empty rows.
                    menus[2].setItem(0, 1, "", null, 0);
                    menus[2].setItem(1, 1, "", null, 0);
                    menus[2].setItem(2, 1, "", null, 0);
                    menus[2].setItem(3, 1, "", null, 0);
                    menus[2].setItem(4, 1, "", null, 0);
                } else if (step == 5) {
                    menus[0].rowStyles = classicRecordStyles;
                    menus[1].rowStyles = classicRecordStyles;
                    menus[2].rowStyles = classicRecordStyles;
                    // The score and label lists each take half the width and share one top; the
                    // third list spans the full width. All take the first list's height, at most
                    // three quarters of the screen. On 240 by 320, each column is 120 wide and the
                    // height limit is 240.
                    int columnWidth = Platform.screenWidth() >> 1;
                    int maxHeight = Platform.screenHeight() * 3 / 4;
                    int height = menus[0].layoutHeight(columnWidth, maxHeight);
                    int top = (Platform.screenHeight() >> 1) - (height >> 1);
                    menus[0].setBounds(0, top, columnWidth, height);
                    menus[1].setBounds(columnWidth, top, columnWidth, height);
                    menus[2].setBounds(0, top, Platform.screenWidth(), height);
                    menus[0].hasFocus = false;
                    menus[1].hasFocus = false;
                    menus[0].activate();
                    menus[1].activate();
                    menus[2].activate();
                }
                if (step == 6) {
                    challengeRecords = new Menu();
                    challengeRecords.init(1, 4, 1);
                    challengeRecords.setType(AppCanvas.T_LIST);
                }
                if (step == 7) {
                    int[] challengeBests = game.challengeBest;
                    // Language 1 puts a space before the colon.
                    if (languageIndex == 1) {
                        challengeRecords.setItem(0, 1, new StringBuffer().append(Platform.getString(AppCanvas.S_EASY)).append(" : ")
                                .append(challengeBests[0]).toString(), null, 0);
                        challengeRecords.setItem(1, 1, new StringBuffer().append(Platform.getString(AppCanvas.S_NORMAL)).append(" : ")
                                .append(challengeBests[1]).toString(), null, 0);
                        challengeRecords.setItem(2, 1, new StringBuffer().append(Platform.getString(AppCanvas.S_HARD)).append(" : ")
                                .append(challengeBests[2]).toString(), null, 0);
                        challengeRecords.setItem(3, 1, new StringBuffer().append(Platform.getString(AppCanvas.S_EXPERT)).append(" : ")
                                .append(challengeBests[3]).toString(), null, 0);
                    } else {
                        challengeRecords.setItem(0, 1, new StringBuffer().append(Platform.getString(AppCanvas.S_EASY)).append(": ")
                                .append(challengeBests[0]).toString(), null, 0);
                        challengeRecords.setItem(1, 1, new StringBuffer().append(Platform.getString(AppCanvas.S_NORMAL)).append(": ")
                                .append(challengeBests[1]).toString(), null, 0);
                        challengeRecords.setItem(2, 1, new StringBuffer().append(Platform.getString(AppCanvas.S_HARD)).append(": ")
                                .append(challengeBests[2]).toString(), null, 0);
                        challengeRecords.setItem(3, 1, new StringBuffer().append(Platform.getString(AppCanvas.S_EXPERT)).append(": ")
                                .append(challengeBests[3]).toString(), null, 0);
                    }
                }
                if (step == 8) {
                    challengeRecords.rowStyles = challengeRecordStyles;
                }
                if (step == 9) {
                    int width = Platform.screenWidth();
                    int maxHeight = Platform.screenHeight() * 3 / 4;
                    int height = challengeRecords.layoutHeight(width, maxHeight);
                    int top = (Platform.screenHeight() >> 1) - (height >> 1);
                    challengeRecords.setBounds(0, top, width, height);
                    challengeRecords.activate();
                    return;
                }
                break;
            case 7:
                if (step == 0) {
                    dirty = true;
                    // The picker never opens on a locked level.
                    if (currentLevel > maxLevel) {
                        currentLevel = maxLevel;
                    }
                    scrollingLeft = false;

                    titleSprite = new Animation(ResourceLoader.load(131201, true));
                    backdropSprite = new Animation(ResourceLoader.load(-1, true));
                    counterSprite = new Animation(ResourceLoader.load(-1, true));
                    wheelSprite = new Animation(ResourceLoader.load(131196, true));
                    ringSprite = new Animation(ResourceLoader.load(131198, true));
                    roundSprite = new Animation(ResourceLoader.load(131200, true));
                    leftDisabledSprite = new Animation(ResourceLoader.load(131276, true));
                    rightDisabledSprite = new Animation(ResourceLoader.load(131268, true));
                    leftButtonSprite = new Animation(ResourceLoader.load(131271, true));
                    rightButtonSprite = new Animation(ResourceLoader.load(131277, true));
                    startButtonSprite = new Animation(ResourceLoader.load(131292, true));
                    lockedSprite = new Animation(ResourceLoader.load(131293, true));
                    startAnimation = new Animation(ResourceLoader.load(131291, true));
                    startAnimation.setRange(0, 1, false);
                    startAnimation.play(0);

                    // A 300 high picker area gives shift 20 and pad 9, the same values paintScreen
                    // uses.
                    int screenW = Platform.screenWidth();
                    int areaH = Platform.screenHeight() - 30;
                    int shift = 0;
                    int pad = 0;
                    if (areaH >= 270 && areaH < 320) {
                        shift = 320 - areaH;
                        pad = 9;
                    }

                    // Hit areas are relative to where paintScreen draws the sprites: the centre of
                    // the height less 30, moved by the same shifts, 9 pixels for the start button.
                    Rect area = leftButtonSprite.getHitArea();
                    if (area != null) {
                        leftX = area.x + (screenW >> 1);
                        leftY = area.y + (areaH >> 1) + shift;
                        leftW = area.width;
                        leftH = area.height;
                    }

                    area = rightButtonSprite.getHitArea();
                    if (area != null) {
                        rightX = area.x + (screenW >> 1);
                        rightY = area.y + (areaH >> 1) + shift;
                        rightW = area.width;
                        rightH = area.height;
                    }

                    area = startButtonSprite.getHitArea();
                    if (area != null) {
                        startButtonX = area.x + (screenW >> 1);
                        startButtonY = area.y + (areaH >> 1) + pad;
                        startButtonW = area.width;
                        startButtonH = area.height;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Frees the parts a screen loaded. It is the reverse of loadMenu for the same group.
     */
    public final void releaseResources(int group) {
        switch (group) {
            case 0:
                // Clearing ready lets loadMenu group 0 run again.
                smallLabel = null;
                ready = false;
                return;
            case 2: {
                // Group 2 releases and clears the game's player, texts, sprites, field and stage
                // data; loadMenu group 2 must run again before screen 28 is used.
                PuzzleGame pg = game;
                if (pg.player != null) {
                    pg.player.release();
                    pg.player = null;
                }
                if (pg.messages != null) {
                    for (int i = 0; i < pg.messages.length; i++) {
                        pg.messages[i] = null;
                    }
                    pg.messages = null;
                }
                if (pg.messageOffsets != null) {
                    pg.messageOffsets = null;
                }
                if (pg.messageColumns != null) {
                    pg.messageColumns = null;
                }
                if (pg.messageRows != null) {
                    pg.messageRows = null;
                }
                if (pg.headerSprite != null) {
                    pg.headerSprite.release();
                    pg.headerSprite = null;
                }
                if (pg.rowSprite != null) {
                    pg.rowSprite.release();
                    pg.rowSprite = null;
                }
                if (pg.gridSprite != null) {
                    pg.gridSprite.release();
                    pg.gridSprite = null;
                }
                if (pg.comboSprite != null) {
                    pg.comboSprite.release();
                    pg.comboSprite = null;
                }
                if (pg.comboSprites != null) {
                    for (int i = 0; i < pg.comboSprites.length; i++) {
                        pg.comboSprites[i].release();
                        pg.comboSprites[i] = null;
                    }
                    pg.comboSprites = null;
                }
                if (pg.scoreSprite != null) {
                    pg.scoreSprite.release();
                    pg.scoreSprite = null;
                }
                if (pg.footerSprite != null) {
                    pg.footerSprite.release();
                    pg.footerSprite = null;
                }
                if (pg.field != null) {
                    pg.field.release();
                    pg.field = null;
                }
                if (pg.tileSet != null) {
                    pg.tileSet = null;
                }
                if (pg.layers != null) {
                    pg.layers = null;
                }
                if (pg.blocks != null) {
                    pg.blocks = null;
                }
                if (pg.background != null) {
                    pg.background = null;
                }
                break;
            }
            case 4:
                // Requires background to exist; overlay may be absent.
                background.release();
                background = null;
                if (overlay != null) {
                    overlay.release();
                    overlay = null;
                    return;
                }
                break;
            case 7:
                if (titleSprite != null) {
                    titleSprite.release();
                    titleSprite = null;
                }
                if (backdropSprite != null) {
                    backdropSprite.release();
                    backdropSprite = null;
                }
                if (counterSprite != null) {
                    counterSprite.release();
                    counterSprite = null;
                }
                if (wheelSprite != null) {
                    wheelSprite.release();
                    wheelSprite = null;
                }
                if (ringSprite != null) {
                    ringSprite.release();
                    ringSprite = null;
                }
                if (roundSprite != null) {
                    roundSprite.release();
                    roundSprite = null;
                }
                if (leftDisabledSprite != null) {
                    leftDisabledSprite.release();
                    leftDisabledSprite = null;
                }
                if (rightDisabledSprite != null) {
                    rightDisabledSprite.release();
                    rightDisabledSprite = null;
                }
                if (leftButtonSprite != null) {
                    leftButtonSprite.release();
                    leftButtonSprite = null;
                }
                if (rightButtonSprite != null) {
                    rightButtonSprite.release();
                    rightButtonSprite = null;
                }
                if (startButtonSprite != null) {
                    startButtonSprite.release();
                    startButtonSprite = null;
                }
                if (lockedSprite != null) {
                    lockedSprite.release();
                    lockedSprite = null;
                }
                if (startAnimation != null) {
                    startAnimation.release();
                    startAnimation = null;
                    return;
                }
                break;
            case 8:
                // Group 8 disposes both the classic lists and the challenge list.
                if (menus != null) {
                    for (int i = 0; i < menus.length; i++) {
                        if (menus[i] != null) {
                            menus[i].dispose();
                            menus[i] = null;
                        }
                    }
                    menus = null;
                }
                if (challengeRecords != null) {
                    challengeRecords.dispose();
                    challengeRecords = null;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Screens 23, 24, 27 and 33 get 100, and every other screen gets 0.
     */
    public static int getTimeout(int screen) {
        switch (screen) {
            case 27:
                return 100;
            case 33:
                return 100;
            case 23:
                return 100;
            case 24:
                return 100;
            default:
                return 0;
        }
    }

    /**
     * Starting a refresh stops the sound and clears currentTrack, so the next screen restarts its
     * music.
     */
    public final void setRefreshing(boolean hidden) {
        if (hidden) {
            Platform.stopSound();
            currentTrack = -1;
        } else {
            AppCanvas.instance.refresh();
        }
    }

    /**
     * Prepares the links screens and screen 27. Step 1 of screen 23 or 24 reads the layout and the
     * links and calls MoreGames.setup; step 2 saves settings.
     */
    public final void loadResources(int screen, int step) {
        switch (screen) {
            case 23:
            case 24:
                if (step == 1) {
                    byte[] data = Platform.loadBytes(65545);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        // Layout data is a count byte followed by count groups of four ints,
                        // stored as layout[j][i] with one array per field, so a count of 2 reads 8
                        // ints. A read error is ignored.
                        byte count = dis.readByte();
                        MoreGames.layout = new int[4][count];
                        for (int i = 0; i < count; i++) {
                            for (int j = 0; j < 4; j++) {
                                MoreGames.layout[j][i] = dis.readInt();
                            }
                        }
                        dis.close();
                        bais.close();
                    } catch (IOException ignored) {
                    }
                    Platform.setSoftkeyLabel(34, 90, 0);

                    // Links are separated by "!.!"; each may be overridden by a JAD property
                    String links = Platform.getProperty(5);
                    String[] gameLinks;
                    if (links != null) {
                        // Counts the segments between "!.!" separators, where a separator at the
                        // very end adds no segment. "a!.!b" and "a!.!b!.!" both count 2, and an
                        // empty property counts 0.
                        int linkCount = 0;
                        int separator;
                        for (int scanCursor = 0; scanCursor < links.length(); scanCursor = separator + "!.!".length()) {
                            linkCount++;
                            if ((separator = links.indexOf("!.!", scanCursor)) == -1) {
                                break;
                            }
                        }

                        String[] parsed = new String[linkCount];
                        int scanCursor = 0;
                        String language = Platform.getString(91);
                        for (int i = 0; i < linkCount; i++) {
                            int end = links.indexOf("!.!", scanCursor);
                            if (end == -1) {
                                end = links.length();
                            }
                            // An empty segment or "nolink" becomes "nolink", "none" becomes null,
                            // and any other link gets aid, clk, car and lng parameters appended
                            // when they are absent.
                            if (scanCursor < end) {
                                String link = links.substring(scanCursor, end);
                                if ("none".equals(link)) {
                                    parsed[i] = null;
                                } else if (!"nolink".equals(link)) {
                                    if (link.indexOf("aid=") == -1) {
                                        link = new StringBuffer().append(link).append("&aid=4").toString();
                                    }
                                    if (link.indexOf("clk=") == -1) {
                                        link = new StringBuffer().append(link).append("&clk=0").toString();
                                    }
                                    if (link.indexOf("car=") == -1) {
                                        link = new StringBuffer().append(link).append("&car=").append(Platform.getProperty(2)).toString();
                                    }
                                    if (link.indexOf("lng") == -1) {
                                        link = new StringBuffer().append(link).append("&lng=").append(language).toString();
                                    }
                                    parsed[i] = link;
                                } else {
                                    parsed[i] = "nolink";
                                }
                            } else {
                                parsed[i] = "nolink";
                            }
                            // A non-empty per-index JAD property overrides the link. It is
                            // trimmed, and becomes null when it is "none" or equals property 25.
                            String jad = Platform.getJadProperty(new StringBuffer().append("DCHOC-GMG-").append(i).toString());
                            if (jad != null && !jad.equals("")) {
                                jad = jad.trim();
                                if (jad.equals("none") || jad.equals(Platform.getProperty(25))) {
                                    jad = null;
                                }
                                parsed[i] = jad;
                            }
                            scanCursor = end + "!.!".length();
                        }
                        gameLinks = parsed;
                    } else {
                        // Without the property there is a single entry, "none".
                        gameLinks = new String[]{"none"};
                    }

                    // setup receives the layout arrays in the order 1, 3, 0, 2.
                    MoreGames.setup(MoreGames.layout[1], MoreGames.layout[3], MoreGames.layout[0], MoreGames.layout[2],
                            gameLinks, 34, AppCanvas.SK_BACK);
                    return;
                }
                if (step == 2) {
                    saveSettings();
                    return;
                }
                break;
            case 27:
                if (step == 1) {
                    // Screen 27 step 1 reads panel option 4 and starts the panel.
                    infoPanel.option(4);
                    infoPanel.start();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sound on sets volume 3 and off sets 0; applyMenuItem treats any nonzero volume as on.
     */
    private static void applySound(boolean soundOn) {
        Platform.setVolume(soundOn ? 3 : 0);
    }

    /**
     * Menu, record and picker screens share one track, screen 28 has its own, and every other
     * screen stops the sound. While suppressMusic is set, nothing changes on screen 24 or on
     * leaving it.
     */
    private void playMusicFor(int screen) {
        if (suppressMusic && (screen == 24 || previousScreen == 24)) {
            return;
        }

        int command = -1;
        switch (screen) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 22:
            case 37:
            case 38:
            case 65536:
            case 65537:
                command = 65541;
                break;
            case 28:
                command = 65542;
                break;
            default:
                break;
        }

        // Screens without music stop it. The same track is not restarted, because currentTrack
        // remembers what is playing.
        if (command == -1) {
            Platform.stopSound();
        } else if (command != currentTrack) {
            Platform.playSound(command, -1);
        }
        currentTrack = command;
    }

    /**
     * Writes the settings record in the order the constructor reads it: language byte, vibration,
     * then moreGamesVisited. Between writes it reloads the game strings and record titles, so a
     * language change shows at once.
     */
    private void saveSettings() {
        Record data = Record.create();
        data.writeByte(languageIndex);
        game.loadStrings();
        game.updateHints();
        Platform.getString(55);
        recordTitles[0] = Platform.getString(AppCanvas.S_CLASSIC_REC);
        recordTitles[1] = Platform.getString(AppCanvas.S_CHALL_REC);
        data.writeBoolean(Platform.isVibrationOn());
        data.writeBoolean(moreGamesVisited);
        Platform.saveRecord("settings", data, 1);
    }

    /**
     * Restores first-run defaults and zeroes the tutorial flags, both best arrays, the score total
     * and the pointer state, then calls saveRecord for "gamedata" with null. difficulty is static,
     * so the reset reaches every reader.
     */
    private void resetProgress() {
        firstRun = true;
        finalLevelDone = false;
        difficulty = 1;
        maxLevel = 1;
        currentLevel = 1;

        PuzzleGame pg = game;
        for (int i = 0; i < pg.tutorialSeen.length; i++) {
            pg.tutorialSeen[i] = 0;
        }
        for (int i = 0; i < pg.levelBest.length; i++) {
            pg.levelBest[i] = 0;
        }
        for (int i = 0; i < pg.challengeBest.length; i++) {
            pg.challengeBest[i] = 0;
        }

        pg.scoreAccum = 0;
        pg.pendingX = -1;
        pg.pendingY = -1;
        pg.cursorX = -1;
        pg.cursorY = -1;
        pg.cursorVisible = false;

        game.updateHints();
        Platform.saveRecord("gamedata", null, 1);
    }

    /**
     * Writes nothing in info panel mode 4 or after the unlock sequence. Otherwise it writes the
     * five header fields the constructor reads, then one byte per tutorial flag, each level best,
     * each challenge best and the score total.
     */
    public final void saveProgress() {
        if (Platform.getInfoPanel().getMode() == 4) {
            return;
        }
        if (cheatActivated) {
            return;
        }
        Record data = Record.create();
        data.writeBoolean(firstRun);
        data.writeBoolean(finalLevelDone);
        data.writeInt(difficulty);
        data.writeInt(maxLevel);
        data.writeInt(currentLevel);

        PuzzleGame pg = game;
        for (int i = 0; i < pg.tutorialSeen.length; i++) {
            data.writeByte(pg.tutorialSeen[i]);
        }
        for (int i = 0; i < pg.levelBest.length; i++) {
            data.writeInt(pg.levelBest[i]);
        }
        for (int i = 0; i < pg.challengeBest.length; i++) {
            data.writeInt(pg.challengeBest[i]);
        }
        data.writeInt(pg.scoreAccum);
        Platform.saveRecord("gamedata", data, 0);
    }

    /**
     * Makes the next updateScreen return 0 without doing any work.
     */
    public final void skipNextFrame() {
        skipNext = true;
    }

    /**
     * Menu kinds 4 and 5 count as popups for paintMenu and layoutMenu.
     */
    private static boolean isPopup(Menu menu) {
        int type = menu.kind;
        if (type == 4 || type == 5) {
            return true;
        }
        return false;
    }

    /**
     * Decides per menu and row whether an item is added. Rows not listed are shown.
     */
    private boolean isItemVisible(int menuId, int row) {
        switch (menuId) {
            case 0:
                if (row == 8) {
                    return false;
                }
                if (row == 1) {
                    // Rows 1 and 7 are alternatives. Which one shows depends on moreGamesVisited, and only
                    // when links exist.
                    if (hasLinks && !moreGamesVisited) {
                        return true;
                    }
                    return false;
                }
                if (row == 7) {
                    if (hasLinks && moreGamesVisited) {
                        return true;
                    }
                    return false;
                }
                // Row 2 is hidden on a first run and after the final level is done.
                if (row == 2) {
                    if (firstRun || finalLevelDone) {
                        return false;
                    }
                    return true;
                }
                if (row == 4) {
                    return true;
                }
                // Row 0 shows only when the info panel has text, which getLabel then returns.
                if (row == 0) {
                    if (infoPanel.getText() != null) {
                        return true;
                    }
                    return false;
                }
                if (row == 11) {
                    return false;
                }
                if (row == 5) {
                    return false;
                }
                break;
            case 4:
                if (row == 0) {
                    return true;
                }
                if (row == 1) {
                    return false;
                }
                if (row == 2) {
                    return true;
                }
                if (row == 4) {
                    // Menu 4 row 4 needs more than one language.
                    if (Platform.languages().length > 1) {
                        return true;
                    }
                    return false;
                }
                if (row == 3) {
                    return false;
                }
                break;
            case 10:
                // Menu 10 shows rows 1 and 3, the slots that applyMenuItem fills with sound and
                // vibration.
                if (row == 1) {
                    return true;
                }
                if (row == 2) {
                    return false;
                }
                if (row == 3) {
                    return true;
                }
                if (row == 4) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Menus 8 and 9 get one row per platform language, named from its first column, with alignment
     * 36 for menu 8 and 32 for menu 9; other menus are just sized to count.
     */
    public final void addMenuItem(int menuId, Menu menu, int itemType, int count, int alignment) {
        if (menuId == 8 || menuId == 9) {
            String[][] entries = Platform.languages();
            menu.init(itemType, entries.length, alignment);
            int align = (menuId == 8) ? 36 : 32;
            for (int i = 0; i < entries.length; i++) {
                menu.setItem(i, 0, entries[i][0], null, align);
            }
        } else {
            menu.init(itemType, count, alignment);
        }
    }

    /**
     * A sprite replaces the text title. hasTitleSprite stays true once any sprite has been set,
     * even if a later call passes none.
     */
    public final void setMenuText(Menu menu, String text, Animation sprite, int key) {
        String finalText = null;
        if (sprite == null) {
            finalText = text;
        }
        menu.setTitle(finalText, null, key);
        menu.hasTitleSprite = menu.hasTitleSprite || sprite != null;
        menu.titleSprite = sprite;
    }

    /**
     * An image replaces the text title.
     */
    public static void setMenuImage(Menu menu, String text, Image image, int key) {
        String finalText = null;
        if (image == null) {
            finalText = text;
        }
        menu.setTitle(finalText, image, key);
    }

    public final void setMenuCommand(Menu menu, int command, int slot) {
        menu.commands[slot] = command;
    }

    /**
     * Rows hidden by isItemVisible are skipped before any item is set.
     */
    public final void addMenuRow(int menuId, Menu menu, int row, int column, String text, Animation sprite, Image[] images, int command) {
        if (!isItemVisible(menuId, row)) {
            return;
        }

        if (sprite != null) {
            menu.setItemSprite(row, column, text, sprite, command);
        } else {
            menu.setItem(row, column, text, images, command);
        }

        if (menuId == 0) {
            if (row == 1) {
                // Row 1 of menu 0 gets its own frame delays and the small font. The arrays are
                // created on first use, sized to the menu item count.
                int[] delays = {300, 300, 300, 300, 1000, 300};
                if (menu.itemDelays == null) {
                    menu.itemDelays = new int[menu.itemCount][];
                }
                menu.itemDelays[row] = delays;

                if (menu.itemFonts == null) {
                    menu.itemFonts = new BitmapFont[menu.itemCount];
                }
                menu.itemFonts[row] = smallLabel;
            }
        }
    }

    /**
     * Hidden rows are skipped. With a sprite, the images are left out, and the row height grows to
     * the value sprite's height when that is larger.
     */
    public final void addMenuButton(int menuId, Menu menu, int row, String text, Animation sprite, Image[] images, String[] strings, Animation valueSprite, Image[] valueImages, int command) {
        if (!isItemVisible(menuId, row)) {
            return;
        }
        if (sprite != null || valueSprite != null) {
            menu.setOption(row, text, null, strings, null, command);
            menu.optionHeights[row] = Math.max(menu.optionHeights[row], valueSprite != null ? valueSprite.getHeight() : 0);
            menu.optionSprites[row] = sprite;
            menu.valueSprites[row] = valueSprite;
        } else {
            menu.setOption(row, text, images, strings, valueImages, command);
        }
    }

    public static void setMenuType(Menu menu, int type) {
        menu.setType(type);
    }

    /**
     * Popups shrink to their content and are centred above the softkeys; other menus get the whole
     * screen. Width is the larger of the title padding and the menu width minus its unused content
     * width, plus 8 for a scrollbar: width 200, content 180 and a widest row of 120 give 140, or
     * 148 with a scrollbar.
     */
    public final void layoutMenu(Menu menu) {
        int px = 0;
        int py = 0;
        int width = Platform.screenWidth();
        int height = Platform.screenHeight();
        if (isPopup(menu)) {
            int screenW = Platform.screenWidth();
            int screenH = Platform.screenHeight() - Platform.softkeyHeight();
            menu.measure(screenW, Integer.MAX_VALUE, true);

            int titleWidth = 0;
            if (!menu.hideTitle) {
                titleWidth = Math.max(0, menu.paddingLeft + menu.paddingRight);
            }

            int maxRowWidth = 0;
            for (int i = 0; i < menu.itemCount; i++) {
                // itemBounds holds four values per row, and index i * 4 + 2 is the row width.
                maxRowWidth = Math.max(maxRowWidth, menu.itemBounds[(i << 2) + 2]);
            }

            width = Math.max(titleWidth, menu.width - (menu.contentWidth - maxRowWidth));
            if (menu.hasScrollbar) {
                width += 8;
            }
            height = menu.layoutHeight(width, screenH);
            px = screenW - width >> 1;
            py = screenH - height >> 1;
        }
        menu.setBounds(px, py, width, height);
    }

    /**
     * Screens 7, 8, 20 and 21 turn key repeat off; every other screen allows it.
     */
    public static boolean allowsRepeat(int screen) {
        switch (screen) {
            case 7:
                return false;
            case 8:
                return false;
            case 20:
                return false;
            case 21:
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * Fills the screen, draws bar frame 0 centred, then draws frame 1 clipped from the bar's left
     * edge to percent of its width; 40 percent of a 100 wide bar shows 40 pixels.
     */
    public final void drawWipe(Graphics g, int percent) {
        int screenW = Platform.screenWidth();
        int screenH = Platform.screenHeight();
        Painter ctx = Platform.getPainter();
        ctx.setColor(-1);
        ctx.fillRect(0, 0, screenW, screenH);
        progressBar.setFrame(0);
        progressBar.draw(screenW >> 1, screenH >> 1);
        progressBar.setFrame(1);
        int clipX = (screenW >> 1) - (progressBar.getWidth() >> 1);
        g.setClip(clipX, 0, progressBar.getWidth() * percent / 100, screenH);
        progressBar.draw(screenW >> 1, screenH >> 1);
    }

    /**
     * Covers the screen with a grid of cells in colour at alpha level × 255 / 400, so level 200
     * gives 127 and 400 gives 255. Each cell is a quarter of the size plus the remainder: a 250
     * wide screen has 62 + 2 = 64 pixel cells at x 0, 64, 128 and 192. The colour is set back to
     * opaque afterwards.
     */
    private static void fillFade(int color, int level, int total) {
        int screenW = Platform.screenWidth();
        int screenH = Platform.screenHeight();
        Painter ctx = Platform.getPainter();
        ctx.setClip(0, 0, screenW, screenH);
        ctx.setArgbColor(level * 255 / 400 << 24 | color & 0xFFFFFF);
        int cellW = (screenW >> 2) + screenW % (screenW >> 2);
        int cellH = (screenH >> 2) + screenH % (screenH >> 2);
        for (int y = 0; y < screenH; y += cellH) {
            for (int x = 0; x < screenW; x += cellW) {
                ctx.fillRect(x, y, cellW, cellH);
            }
        }
        ctx.setArgbColor(0xFF000000 | color & 0xFFFFFF);
    }

    /**
     * Bit 0 of flags reverses the fade, so alpha falls as phase rises toward 400; bit 1 picks the
     * colour from from; entering screen 34 always uses colour 0.
     */
    public final void drawFade(int flags, int from, int to, int phase, Graphics g) {
        boolean revealMode = (flags & 0x1) != 0;
        boolean updateActive = (flags & 0x2) != 0;
        int color = 16777215;
        if (updateActive) {
            color = from == -1 ? 16777215 : -1;
        }
        if (to == 34) {
            color = 0;
        }
        if (revealMode) {
            fillFade(color, 400 - phase, 400);
        } else {
            fillFade(color, phase, 400);
        }
    }

    /**
     * Uses the same alpha ramp as drawFade, with the colour chosen by from unless the fade is
     * revealing.
     */
    public final void drawRipple(int flags, int from, int phase) {
        boolean revealMode = (flags & 0x1) != 0;
        if (revealMode) {
            fillFade(-1, 400 - phase, 400);
        } else if (from == -1) {
            fillFade(16777215, phase, 400);
        } else {
            fillFade(-1, phase, 400);
        }
    }
}
