/*
 * Runs one level of a grid puzzle: loadStep() is called with rising step numbers, and each step
 * builds on objects made by earlier steps (map, tile set, stage blocks, player, optional helpers,
 * sprites, message buffers). During play, handleEvent() turns the player's per-frame action code
 * into map changes, score, floating messages and a feedback code, and applyPieceResult() does the
 * same for each helper. After every map change the current layer's cells are copied back to the
 * player and the active helpers. Level progress sits largely in static fields shared by every
 * instance, and setBossPhase() steps the helpers through their phases. Dialog softkeys, option
 * flags and best scores are kept here as well.
 */
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Game logic for a single level: staged loading, player and helper updates,
 * floating score messages, dialogs and menu options.
 */
public final class PuzzleGame {

	/**
	 * Only clearInput() writes this, setting it back to 0 together with lastInput and the five key
	 * flags.
	 */
	int inputState;

	/**
	 * The five key flags are cleared together by loadStep(0), enableInput(false) and clearInput(),
	 * so a key held when input stops does not carry over.
	 */
	boolean upPressed;

	boolean downPressed;

	boolean leftPressed;

	boolean rightPressed;

	boolean firePressed;

	/** Last input action code, -1 when none */
	int lastInput = -1;

	/**
	 * Static, so every instance shares it. refreshSoftkeys() and refreshLevel() choose their
	 * softkey or confirm command from it.
	 */
	static int dialogState;

	/** Dialog state to show next, -1 when none */
	int nextState;

	int frameTime;

	/**
	 * Created by showDialog() and disposed by closeDialog(). showDialog() always closes the old
	 * dialog first, so at most one exists at a time.
	 */
	Menu dialog;

	/**
	 * showDialog() resets it to 0. The softkey methods confirm the dialog only when it equals
	 * 1000.
	 */
	int dialogProgress;

	boolean dropping;

	/**
	 * Set by startGame() and by selecting option 0 through showHint().
	 */
	boolean started;

	/**
	 * refreshLevel() asks it for the current and highest unlocked level.
	 */
	GameScene session;

	/**
	 * Its height positions the HUD. drawMessages() also uses it for multiplier messages such as
	 * "3x".
	 */
	BitmapFont font;

	/**
	 * drawMessages() uses it for every floating message whose second character is not 'x'.
	 */
	private BitmapFont smallFont;

	/**
	 * Set to labelStart by classic step 3 and by resetGame(), and to the same string id 59 in
	 * challenge mode.
	 */
	String currentLabel;

	/**
	 * These stay null until loadStrings() runs, so it must be called before resetGame() or classic
	 * step 3 copy labelStart.
	 */
	String labelStart, titleText, bestCaption, labelResumed, endMenu, totalCaption,
			scoreCaption, gameOverMenu, easyCaption, normalCaption, hardCaption,
			expertCaption, labelExtra;

	/** Per-option flags, 0 = available, 1 = already used */
	byte[] tutorialSeen;

	/** Hint text for each available option */
	String[] hints;

	/** Option selected through showHint() */
	int tutorialIndex;

	/**
	 * Created only once, in step 40, while still null. Later loads reuse it and only reset its
	 * difficulty, start and state.
	 */
	Player player;

	/**
	 * Built in step 40 only for classic levels whose blocks carry helpers. The helper code indexes
	 * it without a null check, so it must only run while bossLevel is set.
	 */
	Helper[] pieces;

	/** Score of the current level */
	int score;

	/**
	 * Grows by the amount a classic best score improves. For example, an old best of 300 beaten by
	 * 500 adds 200. readState() restores it.
	 */
	int scoreAccum;

	/** Best score per classic level */
	int[] levelBest;

	/** Best score per challenge difficulty */
	int[] challengeBest;

	/**
	 * Capped at 3. Each increment attaches the next comboSprites slot to comboSprite.
	 */
	int credits;

	/**
	 * Static sum of the clear counts from action 5. Load step 0, resetLevel() and resetGame() set
	 * it back to 0.
	 */
	public static int collectedCount;

	/**
	 * Taken from blocks[0].targetCount. Once the player's length reaches it, pendingClear is set.
	 */
	public static int rowTarget;

	/**
	 * drawPanel() draws the edges with frames 1, 3, 5 and 7 and the corners with frames 0, 2, 4
	 * and 6.
	 */
	private Animation borderSprite;

	/**
	 * Loaded in step 46. Its height decides hudY in step 47.
	 */
	Animation headerSprite;

	Animation rowSprite;

	/**
	 * Three slots, each attached to gridSprite at load and again by resetGame(). As credits are
	 * earned they are attached to comboSprite one by one.
	 */
	Animation[] comboSprites;

	Animation gridSprite;

	Animation comboSprite;

	Animation scoreSprite;

	/**
	 * Static. It becomes allCleared either at once or, on helper levels, through setBossPhase(6).
	 */
	static boolean pendingClear;

	/**
	 * hudY = 3 + header/2 - font/2. For example, a header 20 high and a font 10 high give 3 + 10 -
	 * 5 = 8.
	 */
	int hudY;

	/**
	 * Half the screen width minus the combo sprite width minus 1. For example, a 240 wide screen
	 * and a 30 wide sprite give 120 - 30 - 1 = 89.
	 */
	int comboX;

	int comboY;

	/**
	 * When set, the map is unlocked, action 12 can start the finale and option 7 is offered after
	 * a collect.
	 */
	public static boolean allCleared;

	/**
	 * Set by action 12. Cleared at load and by resetLevel() in classic mode.
	 */
	boolean inFinale;

	/** 1 = classic mode, 2 = challenge mode */
	static int gameMode;

	/**
	 * 1-based. levelBest uses currentLevel - 1, and step 3 reads stage table entries from
	 * (currentLevel - 1) * 3.
	 */
	public static int currentLevel;

	/** Current layer, 1-based */
	public static int stage;

	public static int slideOffset;

	/**
	 * Action 11 compares it with bossStage to decide whether the player loses protection on
	 * entering a rail.
	 */
	public static int targetStage;

	/** 1-based index of the block that carries helpers */
	public static int bossStage;

	/**
	 * 1-based index into the bonus part of LevelData.stages, which begins at entry 48.
	 */
	private static int bonusIndex;

	/**
	 * Set by step 3 when any classic block has helpers. It gates every piece of code that touches
	 * pieces.
	 */
	public static boolean bossLevel;

	/**
	 * startGame() and resetGame() clear all three extra-round flags.
	 */
	public static boolean extraRound;

	/**
	 * While set, option 11 is refused and action 12 gives no 200 point bonus.
	 */
	public static boolean extraPlaying;

	public static boolean extraFinished;

	/**
	 * Five values per block slot, in order: time limit, move limit, and low, middle and high score
	 * thresholds.
	 */
	private static int[][] blockLimits;

	LevelMap field;

	TileSet tileSet;

	LayerSet layers;

	/**
	 * Classic levels fill four slots: three from the stage table and a last one for the bonus
	 * stage of block 0. Challenge mode uses one slot.
	 */
	StageInfo[] blocks;

	Background background;

	public static boolean clearing;

	/**
	 * Action 11 sets it to 1500, and actions 12 and 15 set it to the player's length times speed.
	 */
	static int transitionTimer;

	static int transitionDuration;

	int dropTimer;

	boolean paused;

	boolean dropReady;

	int pendingPieces;

	int clearTimer;

	boolean freeContinue;

	boolean continueRequested;

	boolean cheatEnabled;

	/**
	 * Written only by setBossPhase(5).
	 */
	int bossDelay;

	/**
	 * Sized in step 40 to one entry per helper.
	 */
	int[] pieceResults;

	/**
	 * Code of the last effect handled this frame: 1 break, 2 crash or failed fall, 3 helper
	 * switch, 4 collect or bonus, 5 chain or activate, 6 chain with multiplier, 7 rail entry. Load
	 * and reset set it to 0.
	 */
	int feedback;

	/**
	 * Static record of the last action passed to setBossPhase(). Collecting, penalties and helper
	 * updates branch on it.
	 */
	public static int bossPhase;

	/**
	 * Set to 500 by every setBossPhase() call.
	 */
	int bossTimer;

	/** True when no helper is active any more */
	private boolean allDone;

	static int frameCount;

	/**
	 * Load step 0 sets the cursor to -1, -1 and hides it.
	 */
	int cursorX;

	int cursorY;

	boolean cursorVisible;

	Animation footerSprite;

	/**
	 * Scratch text that addMessage() copies into the next ring slot, so it must be set just before
	 * each addMessage() call.
	 */
	String message;

	/**
	 * Eight slots, created in step 47 and filled with "". drawMessages() skips the empty ones.
	 */
	String[] messages;

	/** Next slot of the floating message ring buffer */
	private int bufferHead;

	/**
	 * drawMessages() lifts each message by messageRise * offset / 400 pixels. With 16 pixel cells,
	 * an offset of 200 lifts it 8 pixels, and 400 lifts it a full cell.
	 */
	int[] messageOffsets;

	int[] messageColumns;

	int[] messageRows;

	/**
	 * Cell where action 12 awarded its bonus.
	 */
	int bonusX;

	int bonusY;

	/**
	 * Set in step 47 to the cell height, so a message rises at most about one cell.
	 */
	private int messageRise;

	/**
	 * Static. drawBackground() draws it at the screen centre.
	 */
	static Animation menuAnimation;

	/**
	 * Ten fixed style values, each 1, 2 or 3, set once in the constructor.
	 */
	int[] resultStyles;

	/**
	 * Eight fixed style values, each 1, 2 or 3, set once in the constructor.
	 */
	int[] marathonStyles;

	/**
	 * Cleared by enableInput(false), for example while a dialog is open or a rail move runs.
	 * closeDialog() sets it again.
	 */
	boolean inputEnabled;

	/**
	 * A value of -1 means no pointer position. Load step 0 sets both coordinates to -1.
	 */
	int pendingX;

	int pendingY;

	/**
	 * Load step 0 and closeDialog() clear it.
	 */
	boolean pointerPending;

	/** Loads the UI labels of the current language */
	public final void loadStrings() {
		// Each call reads every caption again, so calling it after the language changes replaces
		// them all.
		labelStart = Platform.getString(59);
		titleText = Platform.getString(60);
		bestCaption = Platform.getString(61);
		labelResumed = Platform.getString(62);
		endMenu = Platform.getString(66);
		totalCaption = Platform.getString(63);
		gameOverMenu = Platform.getString(65);
		easyCaption = Platform.getString(AppCanvas.S_EASY);
		normalCaption = Platform.getString(AppCanvas.S_NORMAL);
		hardCaption = Platform.getString(AppCanvas.S_HARD);
		expertCaption = Platform.getString(AppCanvas.S_EXPERT);
		scoreCaption = Platform.getString(64);
		labelExtra = Platform.getString(77);
	}

	/**
	 * Selects an option if it is still available.
	 * Returns false for -1, for used options and for option 11 where it is not allowed.
	 */
	public final boolean showHint(int i) {
		// -1 means "no option". startGame() passes it for levels without an intro option, and
		// the false result then sets state 1.
		if (i == -1) {
			return false;
		}
		// Options are used only while their flag is 0. Any other value, including one read back by
		// readState(), blocks the option.
		if (tutorialSeen[i] == 0) {
			// Option 11 is refused in challenge mode, and in classic mode once extraPlaying is
			// set.
			if (i == 11
					&& (gameMode == 2 || (gameMode == 1 && extraPlaying)))
				return false;
			// Choosing option 0 also marks the game as started.
			if (i == 0) {
				started = true;
			}
			tutorialIndex = i;
			// State 4 makes startGame() and syncBoard() skip offering another option until it is
			// handled.
			nextState = 4;
			return true;
		}
		return false;
	}

	/** Updates the hint texts according to the option flags */
	public final void updateHints() {
		// Created on first use. Later calls only rewrite slots whose flag changed.
		if (hints == null) {
			hints = new String[12];
		}
		// The loop is bounded by tutorialSeen, not hints. hints has 12 slots, so both arrays must
		// stay the same length.
		for (int i = 0; i < tutorialSeen.length; i++) {
			// Options 0 and 1 fall to the default case and keep an empty text. Options 2 to 11 get
			// string ids 67 to 76.
			if (tutorialSeen[i] == 0) {
				if (hints[i] != null) {
					hints[i] = null;
				}
				hints[i] = new String();
				switch (i) {
				case 2:
					hints[i] = Platform.getString(67);
					break;

				case 3:
					hints[i] = Platform.getString(68);
					break;

				case 4:
					hints[i] = Platform.getString(69);
					break;

				case 5:
					hints[i] = Platform.getString(70);
					break;

				case 6:
					hints[i] = Platform.getString(71);
					break;

				case 7:
					hints[i] = Platform.getString(72);
					break;

				case 8:
					hints[i] = Platform.getString(73);
					break;

				case 9:
					hints[i] = Platform.getString(74);
					break;

				case 10:
					hints[i] = Platform.getString(75);
					break;

				case 11:
					hints[i] = Platform.getString(76);
					break;

				default:
					break;
				}
			} else if (tutorialSeen[i] == 1 && hints[i] != null) {
				// A used option loses its text. Flags other than 0 or 1 leave the slot as it was.
				hints[i] = null;
			}
		}

	}

	/**
	 * Keeps the scene and fonts as given. Only the border sprite is loaded here, and the level
	 * sprites wait for load step 46.
	 */
	public PuzzleGame(GameScene scene, BitmapFont titleFont, BitmapFont small) {
		session = scene;
		font = titleFont;
		smallFont = small;
		// Twelve flags, one for each option index 0 to 11 and each hints slot.
		tutorialSeen = new byte[12];
		borderSprite = new Animation(ResourceLoader.load(131265, true));
		resultStyles = new int[10];
		resultStyles[0] = 1;
		resultStyles[1] = 3;
		resultStyles[2] = 2;
		resultStyles[3] = 1;
		resultStyles[4] = 2;
		resultStyles[5] = 1;
		resultStyles[6] = 2;
		resultStyles[7] = 1;
		resultStyles[8] = 3;
		resultStyles[9] = 2;

		marathonStyles = new int[8];
		marathonStyles[0] = 1;
		marathonStyles[1] = 3;
		marathonStyles[2] = 2;
		marathonStyles[3] = 1;
		marathonStyles[4] = 2;
		marathonStyles[5] = 1;
		marathonStyles[6] = 3;
		marathonStyles[7] = 2;

		// Sixteen classic levels and four challenge difficulties. readState() reads exactly these
		// counts.
		levelBest = new int[16];
		challengeBest = new int[4];
	}

	/** Runs one loading step of the level */
	private void runStep(int step) throws IOException {
		int offset = 0;

		if (gameMode == 1) {
			// Each classic level takes three consecutive stage table entries. For example, level 3
			// starts at offset 6 and reads entries 6, 7 and 8.
			offset = (currentLevel - 1) * 3;
		}

		// Steps 0 to 2 create the map, the tile set and the layer set. Later steps use all three.
		if (step == 0) {
			field = new LevelMap();
		} else if (step == 1) {
			tileSet = new TileSet();
		} else if (step == 2) {
			layers = new LayerSet(1048892, tileSet);
		} else if (step == 3) {
			if (gameMode == 1) {
				bossLevel = false;
				// Slots 0 to 2 come from the level's stage entries. Slot 3 is filled only when
				// block 0 has a bonus stage.
				blocks = new StageInfo[4];
				blockLimits = new int[4][];
				for (int i = 0; i < blocks.length; i++) {
					if (i == blocks.length - 1) {
						// the last slot holds the bonus stage of the first block
						if (blocks[0].hasBonus) {
							bonusIndex = blocks[0].bonusIndex;
							// bonusIndex 1 reads entry 48 and bonusIndex 3 reads entry 50.
							offset = 48 + (bonusIndex - 1);
							int id;
							if ((id = LevelData.stages[offset]) != -1) {
								blocks[i] = new StageInfo(id, tileSet, layers);
							}
							// blockLimits keeps a copy of the five limit values so the block's
							// numbers can be read per slot.
							blockLimits[i] = new int[5];
							blockLimits[i][0] = blocks[i].timeLimit;
							blockLimits[i][1] = blocks[i].moveLimit;
							blockLimits[i][2] = blocks[i].scoreLow;
							blockLimits[i][3] = blocks[i].scoreMid;
							blockLimits[i][4] = blocks[i].scoreHigh;
						}
					} else {
						int id;
						// The length check leaves trailing slots null when the table is short.
						// applyZonesAndTargets, applyLinks and applyTiles skip null blocks, but
						// steps 5, 41 and resetGame() read blocks[0] without a check.
						if (LevelData.stages.length > offset + i
								&& (id = LevelData.stages[offset + i]) != -1) {
							blocks[i] = new StageInfo(id, tileSet, layers);
							// If several blocks carry helpers, the last one wins bossStage.
							// bossStage is 1-based so that it can be compared with the 1-based
							// stage.
							if (blocks[i].hasHelpers) {
								bossLevel = true;
								bossStage = i + 1;
							}
							blockLimits[i] = new int[5];
							blockLimits[i][0] = blocks[i].timeLimit;
							blockLimits[i][1] = blocks[i].moveLimit;
							blockLimits[i][2] = blocks[i].scoreLow;
							blockLimits[i][3] = blocks[i].scoreMid;
							blockLimits[i][4] = blocks[i].scoreHigh;
						}
					}
				}

				// The row target comes only from the first block, whatever the other blocks hold.
				rowTarget = blocks[0].targetCount;
				currentLabel = labelStart;
			} else if (gameMode == 2) {
				bossLevel = false;
				blocks = new StageInfo[1];
				blockLimits = new int[1][];
				int id;
				// Challenge mode picks its single block by difficulty.
				if ((id = LevelData.challenges[GameScene.getDifficulty()]) != -1) {
					blocks[0] = new StageInfo(id, tileSet, layers);
				}
				blockLimits[0] = new int[5];
				blockLimits[0][0] = blocks[0].timeLimit;
				blockLimits[0][1] = blocks[0].moveLimit;
				blockLimits[0][2] = blocks[0].scoreLow;
				blockLimits[0][3] = blocks[0].scoreMid;
				blockLimits[0][4] = blocks[0].scoreHigh;
				currentLabel = Platform.getString(59);
			}
		} else if (step == 4) {
			// The background needs the tile set from step 1.
			background = new Background(983062, tileSet);
		} else if (step == 5) {
			// Only the first type 2 entry of block 0 sets the exit, because the break stops at it.
			StageEntry[] entries = blocks[0].entries;
			for (int k = 0; k < entries.length; k++) {
				StageEntry entry;
				if ((entry = entries[k]) != null && entry.type == 2) {
					TargetEntry target = (TargetEntry) entry.data;
					field.setExit(target.x, target.y);
					field.applyExit();
					break;
				}
			}
		} else if (step == 6) {
			field.initCells();
		} else if (step == 7) {
			// Tiles are loaded from the last layer and last tile backwards, and empty tile slots
			// are skipped.
			for (int l = layers.layers.length - 1; l >= 0; l--) {
				Layer layer = layers.layers[l];
				for (int tileIndex = layer.tiles.length - 1; tileIndex >= 0; tileIndex--) {
					Tile tile;
					if ((tile = layer.tiles[tileIndex]) != null) {
						tile.load(tileSet);
					}
				}
			}
		} else if (step >= 8 && step <= 22) {
			// Steps 8 to 22 pass the step with base 8, so tile loading is spread over 15 calls.
			field.loadTiles(step, 8);
		} else if (step >= 23 && step <= 31) {
			// Item loading is spread over the 9 calls from step 23 to step 31.
			field.loadItems(step, 23);
		} else if (step == 32) {
			field.buildLayers();
		} else if (step == 33) {
			field.buildObjects();
		} else if (step == 34) {
			if (gameMode == 1) {
				// Classic levels visit all four slots. Null slots are skipped inside the helper
				// method.
				for (int i = 0; i < blocks.length; i++)
					applyZonesAndTargets(i);
			} else if (gameMode == 2) {
				applyZonesAndTargets(0);
			}
		} else if (step == 35) {
			if (gameMode == 1) {
				for (int i = 0; i < blocks.length; i++)
					applyLinks(i);
			} else if (gameMode == 2) {
				applyLinks(0);
			}
		} else if (step == 36) {
			field.buildLinks();
		} else if (step == 37) {
			if (gameMode == 1) {
				// Only classic levels build per-block map data.
				for (int i = 0; i < blocks.length; i++)
					field.buildBlock(i);
			}
		} else if (step == 38) {
			if (gameMode == 1) {
				for (int i = 0; i < blocks.length; i++)
					applyTiles(i);
			} else if (gameMode == 2) {
				applyTiles(0);
			}
		} else if (step == 39) {
			field.finishLoading();
		} else if (step == 40) {
			// Grid size and cell size come from the map finished in step 39.
			if (player == null) {
				player = new Player(field.getColumns(), field.getRows(),
						field.getCellWidth(), field.getCellHeight());
			}
			player.setDifficulty(GameScene.getDifficulty());
			if (gameMode == 1 && bossLevel) {
				StageInfo helperBlock = blocks[bossStage - 1];
				// Three cells make one helper. A block with helperCells 9 gives three helpers, and
				// each is still initialised with all 9 cells.
				pieces = new Helper[helperBlock.helperCells / 3];
				pieceResults = new int[pieces.length];

				for (int i = 0; i < pieces.length; i++) {
					pieces[i] = new Helper();
					pieces[i].setSpeed(helperBlock.helperSpeed);
					pieces[i].setDelay(helperBlock.helperDelay);
					pieces[i].setRange(helperBlock.helperRange);
					pieces[i].init(helperBlock.helperCells, field.getColumns(),
							field.getRows(), field.getCellWidth(),
							field.getCellHeight());
					// Each helper is told the group size twice, as its group size and as its link
					// count.
					pieces[i].setGroupSize(pieces.length);
					pieces[i].setLinkCount(pieces.length);
				}

				player.setHelperCount(pieces.length);
				// Only helper 0 starts active. The others are turned on when a helper is split in
				// handleEvent().
				player.setHelperActive(0, true);
			}
		} else if (step == 41) {
			// The player starts at block 0's start cell and direction.
			player.setMode(0);
			byte startPos[] = blocks[0].startPos;
			byte startDirection = (byte) blocks[0].startDirection;
			player.setStart(startPos[0], startPos[1], startDirection);
			if (gameMode == 1 && bossLevel) {
				// Only helper 0 gets a start cell from the map. The others get position data when
				// a split assigns it.
				byte helperStart[] = field.getHelperStart();
				int helperDirection = blocks[bossStage - 1].helperDirection;
				pieces[0].setStart(helperStart[0], helperStart[1], helperDirection);
				for (int i = 0; i < pieces.length; i++) {
					// Every helper is configured with the player's speed and the helper block's
					// settings.
					pieces[i].configure(player.getSpeed(), blocks[bossStage - 1].helperConfig);
					pieces[i].setPath(blocks[bossStage - 1].helperPath);
					pieces[i].setSkill(blocks[bossStage - 1].helperSkill);
					pieces[i].setMode(0);
				}
			}
		} else if (step == 42) {
			// Resetting the player before attaching it places it at the start set in step 41.
			player.reset();
			field.attach(player, false);
			if (gameMode == 1)
				field.updateGates();
			if (gameMode == 1 && bossLevel) {
				// Helper 0 starts with index 0, and the helper phase starts at 1.
				pieces[0].setIndex(0);
				pieces[0].setState(0);
				setBossPhase(1);
			}
		} else if (step == 43) {
			if (gameMode == 1) {
				// Classic levels reset layers 1 to 3. Challenge mode resets only layer 1 here.
				for (int stageNo = 1; stageNo <= 3; stageNo++)
					field.resetLayer(null, player, stageNo);
			} else if (gameMode == 2) {
				field.resetLayer(null, player, 1);
			}
		} else if (step == 46) {
			// In loadStep, step 46 first loads the sprites and then comes here to place chains on
			// the three classic layers.
			if (gameMode == 1) {
				for (int stageNo = 1; stageNo <= 3; stageNo++)
					field.placeChain(null, player, stageNo, -1, -1);
			}
		} else if (step == 44) {
			// The player gets its cells only after steps 43 and 46 have reset the layers.
			syncBoard();
			player.prepare();
		} else if (step == 45) {
			player.setVisible(true);
		}
	}

	/** Restores the level map and the player to the start of the level */
	private void resetLevel() {
		// stage is the 1-based layer index, so it returns to layer 1 here.
		collectedCount = 0;
		stage = 1;
		if (gameMode == 1) {
			allCleared = false;
			inFinale = false;
			clearing = false;
			// Before load step 0 has created the map, nothing is reset apart from the counters
			// above.
			if (field != null) {
				field.reset();
				// Blocks 0 to 2 go through resetBlock(), which also resets their link entries. The
				// bonus slot 3 only gets field.resetBlock(3) below.
				for (int i = 0; i < 3; i++)
					resetBlock(i);

				field.restoreBlocks();
				if (bossLevel) {
					// setBossPhase(1) touches pieces[0], so it may run only when helpers were
					// created in step 40.
					setBossPhase(1);
				}
				field.resetBlock(3);
				for (int k = 1; k <= 3; k++) {
					// Layers are reset before chains are placed, the same order as load steps 43
					// and 46.
					field.resetLayer(null, player, k);
				}

				for (int l = 1; l <= 3; l++) {
					field.placeChain(null, player, l, -1, -1);
				}
			}
		} else if (gameMode == 2 && field != null) {
			// Challenge mode resets its single block and all three layers.
			field.reset();
			resetBlock(0);
			for (int j = 1; j <= 3; j++) {
				field.resetLayer(null, player, j);
			}
		}
	}

	/** Copies the cells of the current layer to the player */
	final void syncBoard() {
		// Copies row by row. With a 10 by 10 grid this is 100 cells per call.
		int columns = field.getColumns();
		int rows = field.getRows();
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				// Cells are read from layer stage - 1, so stage must stay between 1 and
				// the layer count.
				int cell = field.getCell(stage - 1, column, row);

				player.setCell(column, row, cell);
				// Finding a special cell offers option 10. Once the game is in state 4, further hits are
				// skipped so that tutorialIndex is not overwritten.
				if (nextState != 4 && cell == LevelMap.SPECIAL) {
					showHint(10);
				}
			}
		}
	}

	/** Copies the cells of the current layer to one active helper */
	private void syncPiece(int i, boolean flag) {
		// The active check sits inside the loop, so an inactive helper leaves its cells untouched.
		int columns = field.getColumns();
		int rows = field.getRows();
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				int cell = field.getCell(stage - 1, column, row);

				if (pieces[i].isActive()) {
					pieces[i].setCell(column, row, cell);
				}
			}
		}
	}

	/** Copies the cells of the current layer to all active helpers */
	final void refreshPieces(boolean markSpecial) {
		// The work is rows times columns times helpers. For example, a 10 by 10 grid with 3
		// helpers means 300 checks per call.
		int columns = field.getColumns();
		int rows = field.getRows();
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				int cell = field.getCell(stage - 1, column, row);

				for (int i = 0; i < pieces.length; i++) {
					if (pieces[i].isActive()) {
						pieces[i].setCell(column, row, cell);
						// With markSpecial set, a special cell is also marked on every active helper.
						// resetGame() and the other callers pass false.
						if (cell == LevelMap.SPECIAL && markSpecial)
							pieces[i].markCell(column, row);
					}
				}
			}
		}
	}

	/**
	 * Type 1 entries set the block's zone cells and type 2 entries its target cells. Null slots,
	 * null entries and other types are skipped.
	 */
	private void applyZonesAndTargets(int i) {
		if (blocks[i] != null) {
			StageEntry entries[] = blocks[i].entries;
			for (int j = 0; j < entries.length; j++) {
				StageEntry entry;
				if ((entry = entries[j]) != null) {
					switch (entry.type) {
					case 1: {
						ZoneEntry zone = (ZoneEntry) entry.data;
						field.setZone(i, zone.cells);
						break;
					}

					case 2: {
						TargetEntry target = (TargetEntry) entry.data;
						field.setTargetCells(i, target.cells);
						break;
					}

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Type 0 links are added, reset and applied. Type 4 switch values are only added, so they
	 * start in whatever state addLink gives them.
	 */
	private void applyLinks(int i) {
		if (blocks[i] != null) {
			StageEntry entries[] = blocks[i].entries;
			for (int j = 0; j < entries.length; j++) {
				StageEntry entry;
				if ((entry = entries[j]) != null) {
					switch (entry.type) {
					case 0: {
						LinkEntry link = (LinkEntry) entry.data;
						field.addLink(link.value, i);
						field.resetLink(link.value, i);
						field.applyLink(link.value, i);
						break;
					}

					case 4: {
						SwitchEntry switchEntry = (SwitchEntry) entry.data;
						field.addLink(switchEntry.value, i);
						break;
					}

					default:
						break;
					}
				}
			}
		}
	}

	private void resetBlock(int i) {
		// The zone is cleared even when the slot index is past the array or the slot is null.
		field.setZone(i, null);

		// The bounds check keeps challenge mode, with its single slot, safe for any index.
		if (i < blocks.length && blocks[i] != null) {
			StageEntry entries[] = blocks[i].entries;
			for (int j = 0; j < entries.length; j++) {
				StageEntry entry;
				if ((entry = entries[j]) != null) {
					switch (entry.type) {
					case 0: {
						LinkEntry link = (LinkEntry) entry.data;
						// Only type 0 links return to their first state. Switch entries are left
						// as they are.
						field.resetLink(link.value, i);
						break;
					}

					default:
						break;
					}
				}
			}
		}

		// Classic levels reset per-block state, tiles and links before committing. Challenge mode
		// only commits.
		if (gameMode == 1) {
			field.resetBlock(i);
			field.resetBlockState(i);
			field.resetBlockTiles(i);
			field.resetBlockLinks(i);
			field.commit();
		} else if (gameMode == 2) {
			field.commit();
		}
	}

	/**
	 * Type 3 entries with a non-null tile array are placed with the first layer parameter for
	 * every block.
	 */
	private void applyTiles(int i) {
		if (blocks[i] != null) {
			StageEntry entries[] = blocks[i].entries;
			for (int j = 0; j < entries.length; j++) {
				StageEntry entry;
				if ((entry = entries[j]) != null) {
					switch (entry.type) {
					case 3: {
						Tile tiles[];
						if ((tiles = ((TileEntry) entry.data).tiles) != null) {
							field.setTiles(i, tiles, LevelData.layerParams[0]);
						}
						break;
					}

					default:
						break;
					}
				}
			}
		}
	}

	/** Prepares the given loading step and then runs it */
	public final void loadStep(int step) throws IOException {
		// Step 0 clears input and per-level flags before runStep() creates the new map.
		if (step == 0) {
			collectedCount = 0;
			stage = 1;
			transitionTimer = 0;
			upPressed = false;
			downPressed = false;
			leftPressed = false;
			rightPressed = false;
			firePressed = false;
			inputEnabled = true;
			pointerPending = false;
			bufferHead = 0;
			allDone = false;
			clearing = false;
			allCleared = false;
			inFinale = false;
			paused = false;
			// A value of -1 means no pointer or cursor position.
			pendingX = -1;
			pendingY = -1;
			cursorX = -1;
			cursorY = -1;
			cursorVisible = false;
			feedback = 0;
		} else if (step == 46) {
			// gameMode must be set before step 46, because the classic-only sprites are loaded
			// only in mode 1.
			headerSprite = new Animation(ResourceLoader.load(65635, true));
			headerSprite.play(0);
			if (gameMode == 1) {
				rowSprite = new Animation(ResourceLoader.load(131156, true));
				gridSprite = new Animation(ResourceLoader.load(131266, true));
				comboSprite = new Animation(ResourceLoader.load(131267, true));
				gridSprite.setRange(0, 1, false);
				comboSprite.setRange(0, 1, false);
				// Three slots, matching the cap of 3 on credits in action 16.
				comboSprites = new Animation[3];
				for (int slot = 0; slot < comboSprites.length; slot++) {
					comboSprites[slot] = new Animation();
					gridSprite.attach(comboSprites[slot]);
				}

				scoreSprite = new Animation(ResourceLoader.load(131301, true));
				scoreSprite.setRange(0, 1, false);
			}
			footerSprite = new Animation(ResourceLoader.load(131307, true));
			footerSprite.setRange(0, 1, false);
			footerSprite.play(0);
		} else if (step == 47) {
			// Step 47 needs the map and the header sprite, so it must follow step 46.
			int cellHeight = field.getCellHeight();
			message = new String();

			// The floating message ring has eight slots. addMessage() wraps bufferHead over them.
			messages = new String[8];

			messageOffsets = new int[8];

			messageColumns = new int[8];

			messageRows = new int[8];

			bufferHead = 0;

			messageRise = cellHeight;
			for (int k = 0; k < messages.length; k++) {
				messages[k] = new String();
				messages[k] = "";
			}

			// The HUD text is centred vertically on the header sprite, 3 pixels below the top.
			hudY = 3
					+ (headerSprite.getHeight() >> 1)
					- (font.getHeight() >> 1);

			if (gameMode == 1) {
				// The combo sprite sits just left of the screen centre.
				comboX = (Platform.screenWidth() >> 1)
						- comboSprite.getWidth() - 1;

				// comboY lies half a font height below the HUD text top.
				comboY = hudY + (font.getHeight() >> 1);
			}
		}

		// Every step runs its runStep() part after the setup above. Step 47 has no runStep branch,
		// and steps 0 and 46 have both parts.
		runStep(step);
	}

	/** Stores the level score as a best score when it beats the old one */
	final void computeResults() {
		if (gameMode == 1) {
			// Only an improvement is stored. For example, an old best of 300 and a score of 450
			// store 450 and add 150 to scoreAccum.
			if (score > levelBest[currentLevel - 1]) {
				scoreAccum += score - levelBest[currentLevel - 1];
				levelBest[currentLevel - 1] = score;
			}
		} else if (gameMode == 2) {
			int difficulty = GameScene.getDifficulty();
			// Challenge bests are kept per difficulty and do not add to scoreAccum.
			if (score > challengeBest[difficulty]) {
				challengeBest[difficulty] = score;
			}
		}
	}

	/**
	 * Returns the points so callers can build the "+n" message in the same expression.
	 */
	final int addScore(int points) {
		score += points;
		return points;
	}

	/** Multiplies the score by the difficulty factor */
	final void scaleByDifficulty() {
		// Difficulty 2 gives factor 3, so a score of 400 becomes 1200. An unknown difficulty keeps
		// factor 1.
		int factor = 1;

		switch (GameScene.getDifficulty()) {
			case 0:
				factor = 1;
				break;

			case 1:
				factor = 2;
				break;

			case 2:
				factor = 3;
				break;

			case 3:
				factor = 4;
				break;

			default:
				break;
		}
		score = factor * score;
	}

	final void resetGame() {
		feedback = 0;
		pendingClear = false;
		allCleared = false;
		stage = 1;
		transitionTimer = 0;
		collectedCount = 0;
		score = 0;
		credits = 0;
		// Attaches the combo slots back to gridSprite, which undoes the attachments made as
		// credits were earned.
		if (comboSprites != null) {
			for (int i = 0; i < comboSprites.length; i++) {
				if (comboSprites[i] != null) {
					gridSprite.attach(comboSprites[i]);
				}
			}
		}
		// The start position must be set before player.reset() so that the reset places the player
		// there.
		byte startPos[] = blocks[0].startPos;
		byte startDirection = (byte) blocks[0].startDirection;
		player.setStart(startPos[0], startPos[1], startDirection);
		player.reset();
		// Layers are reset before syncBoard(), so the player receives the fresh cells.
		resetLevel();
		syncBoard();
		player.setVisible(true);
		// Only helper 0 is active and visible again. The others wait for a split in action 18.
		if (bossLevel) {
			for (int i = 0; i < pieces.length; i++) {
				if (i == 0) {
					player.setHelperActive(i, true);
				} else {
					player.setHelperActive(i, false);
				}
				player.resetHelper(i);
			}
			setBossPhase(1);
			for (int i = 1; i < pieces.length; i++) {
				pieces[i].setVisible(false);
			}
			refreshPieces(false);
		}
		currentLabel = labelStart;
		extraRound = false;
		extraPlaying = false;
		extraFinished = false;
		paused = false;
		// State 1 is the same state startGame() falls back to when no option is shown.
		nextState = 1;
	}

	/**
	 * Unlike resetGame(), it keeps credits, the extra flags, the label and the stored start
	 * position, and only resets score and feedback.
	 */
	final void restartMarathon() {
		feedback = 0;
		score = 0;
		player.setDifficulty(GameScene.getDifficulty());
		player.reset();
		resetLevel();
		syncBoard();
		player.setVisible(true);
		nextState = 1;
	}

	/**
	 * bossPhase keeps the most recent action. The 500 set as bossTimer is restarted by every
	 * call, including codes with no effect.
	 */
	final void setBossPhase(int action) {
		switch (action) {
		case 1:
			allCleared = false;
			// Phase 1 reactivates helper 0 and the map's helper cells.
			pieces[0].setState(0);
			field.enableHelpers();
			field.refreshHelpers();
			break;

		case 2:
			// Phase 2 puts the player in state 0 and makes helper 0 follow and copy the layer.
			player.setState(0);
			pieces[0].follow(player);
			syncPiece(0, false);
			break;

		case 3:
			pieces[0].setState(2);
			break;

		case 4:
			pieces[0].setState(1);
			break;

		case 5:
			// A helper 0 already in state 6 stays there. Otherwise it moves to state 3.
			if (pieces[0].getState() == 6) {
				pieces[0].setState(6);
			} else {
				pieces[0].setState(3);
			}
			player.setState(1);
			// bossDelay gets a random value between 1000 and 4000.
			bossDelay = RandomUtil.between(1000, 4000);
			break;

		case 6:
			// Without pendingClear, only the phase is recorded. Action 5 can then set allCleared
			// directly because bossPhase is 6.
			if (pendingClear) {
				allCleared = true;
				field.setLocked(false);
			}
			break;

		default:
			break;
		}
		bossPhase = action;
		bossTimer = 500;
	}

	final void checkPieces(int value) {
		// Each active helper that advances by the value is sent to the player and linked into
		// every other active helper.
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].isActive() && pieces[i].advance(value)) {
				player.updateHelper(i, pieces[i]);
				notifyOthers(i);
			}
		}
	}

	final void advanceBoss() {
		// The level can finish only when no helper is active any more. Only then does
		// setBossPhase(6) check pendingClear.
		allDone = true;
		// The player's helper flags are copied from each helper's active state before the finish
		// check.
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].isActive()) {
				player.setHelperActive(i, true);
				allDone = false;
			} else {
				player.setHelperActive(i, false);
			}
		}

		if (allDone) {
			// The map takes the helpers' final data before phase 6 may unlock it.
			field.finishHelpers(pieces);
			setBossPhase(6);
		}
	}

	/** Pushes the cell in front of the player */
	private void pushInFront() {
		// Directions: 0 is y - 1, 1 is y + 1, 2 is x + 1, 3 is x - 1. A player at (4, 5) facing 2
		// pushes cell (5, 5).
		CursorPos position = player.getPosition();
		int x = position.x;
		int y = position.y;
		switch (position.direction) {
			case 0:
				y--;
				break;

			case 1:
				y++;
				break;

			case 2:
				x++;
				break;

			case 3:
				x--;
				break;

			default:
				break;
		}

		// Cells are copied again only after a successful push, and to the helpers only on their
		// own layer.
		if (field.push(x, y)) {
			syncBoard();
			if (bossLevel && stage == bossStage) {
				refreshPieces(false);
			}
		}
	}

	/**
	 * Updates the player for one frame.
	 *
	 * @param event action code of this frame, -1 when none
	 */
	final void handleEvent(int event) {
		int gained = 0;
		// Read once at the start, so one frame handles a crash and its action code together.
		boolean landed = player.hasCrashed();

		// helpers only take part on the layer that carries them
		int helperMode = bossLevel && stage == bossStage ? 1 : 0;

		// A crash always vibrates and sets feedback 2, even when no cell breaks.
		if (landed) {
			Platform.vibrate(200);
			feedback = 2;

			if (!player.isBusy() && !player.isJumping() && player.getAction() != 3
					&& player.getDelay() == 0 && player.getLength() > 3) {
				// The previous cell is checked only for an idle, non-jumping player with no delay,
				// not in action 3, and with a length over 3.
				CursorPos pos = player.getPreviousPosition();
				int bx = pos.x;
				int by = pos.y;
				// A coil longer than the limit moves the check back one cell against the
				// direction. The switch mirrors the one in pushInFront().
				if (player.getLength() > player.getLimit()) {
					// The opposite of pushInFront(). A previous cell (4, 5) facing 0 checks (4,
					// 6).
					switch (pos.direction) {
						case 0:
							by++;
							break;

						case 1:
							by--;
							break;

						case 2:
							bx--;
							break;

						case 3:
							bx++;
							break;

						default:
							break;
					}
				}
				CursorPos cur = player.getPosition();
				// The player's own current cell is never checked.
				if ((cur.x != bx || cur.y != by) && field.crashAt(bx, by)) {
					syncBoard();
					// Penalties apply on normal levels, or on helper levels only in phase 1, and
					// never while the player is protected.
					if ((!bossLevel || bossLevel && bossPhase == 1)
							&& !player.isProtected() && field.hasPenalty()) {
						// The player becomes protected after each penalty. The score stops at 0,
						// so a score of 600 drops to 0, not -400.
						if (player.getLives() > 0) {
							CursorPos flashPos = player.getPosition();
							player.loseLife();
							player.setProtected(true);
							score -= 1000;
							if (score < 0)
								score = 0;
							message = "-1000";
							addMessage(flashPos.x, flashPos.y);
						}
					}
					if (helperMode != 0)
						refreshPieces(false);
				}
			}
			// The player becomes idle after any crash, whether or not a cell broke.
			player.setIdle(true);
			if (helperMode != 0)
				syncActivePieces();
		}

		// Triggers and pushes run before the action code, using the player's position at that
		// time.
		if (player.isTriggering()) {
			CursorPos lastPos = player.getPosition();
			field.trigger(lastPos.x, lastPos.y);
		}
		if (player.isPushing()) {
			pushInFront();
		}

		if (event != -1)
			switch (event) {
				// Helpers join the collect only on their own layer.
				case 5: {
					CursorPos clickPos = player.getPosition();
					int clearCount;
					if (helperMode != 0) {
						clearCount = field.collect(pieces, player, clickPos.x, clickPos.y);
					} else {
						clearCount = field.collect(null, player, clickPos.x, clickPos.y);
					}

					if (clearCount > 0) {
						Platform.vibrate(50);
						collectedCount += clearCount;
						// A count of 1 scores 50 and a count of 3 scores 100. Other counts leave
						// gained at 0.
						if (clearCount == 1) {
							gained = addScore(50);
						} else if (clearCount == 3) {
							gained = addScore(100);
						}
						message = "+" + gained;
						addMessage(clickPos.x, clickPos.y);
						player.addCollected(clearCount);
						// The level ends at once without helpers. With helpers it ends only after
						// action 6, and advanceBoss() triggers that when the last helper is gone.
						if (gameMode == 1 && !allCleared
								&& player.getLength() >= rowTarget) {
							pendingClear = true;
							if (!bossLevel
									|| bossLevel
									&& bossPhase == 6) {
								allCleared = true;
								field.setLocked(false);
							}
						}
						if (gameMode == 1
								&& player.getLength() >= rowTarget)
							pendingClear = true;

						// Option 7 is offered only once the level is cleared.
						if (allCleared) {
							showHint(7);
						}

						syncBoard();
						if (helperMode != 0) {
							refreshPieces(false);
						}
						feedback = 4;
					}
					// In phase 5 the player updates together with the helpers. Otherwise it
					// updates from the map alone.
					if (helperMode != 0
							&& bossPhase == 5) {
						player.updateWithHelpers(field, pieces);
						return;
					}
					player.sync(field);
					return;
				}

				case 6: {
					// Helpers join the chain only on their own layer.
					CursorPos plusPos = player.getPosition();
					int chainLength;
					if (helperMode != 0) {
						chainLength = field.collectChain(pieces, player, false, plusPos.x, plusPos.y);
					} else {
						chainLength = field.collectChain(null, player,
								false, plusPos.x,
								plusPos.y);
					}
					if (chainLength > 0) {
						showHint(8);

						// A multiplier adds a message such as "3x", which drawMessages() shows in
						// the main font.
						if (player.hasMultiplier()) {
							message = "" + player.getMultiplier() + "x";
							addMessage(plusPos.x, plusPos.y);
							feedback = 6;
						} else {
							feedback = 5;
						}

						// For example, a chain of 4 with multiplier 3 adds 12 and shows "+12".
						gained = addScore(chainLength
								* player.getMultiplier());
						message = "+" + gained;
						addMessage(plusPos.x, plusPos.y);

						syncBoard();
						if (helperMode != 0)
							refreshPieces(false);
					}

					if (helperMode != 0
							&& bossPhase == 5) {
						player.updateWithHelpers(field, pieces);
						return;
					}
					player.sync(field);
					return;
				}

				case 7: {
					// Activation always copies the cells again and sets feedback 5, whatever the
					// map does.
					CursorPos keyPos = player.getPosition();
					field.activate(keyPos.x,
							keyPos.y);

					syncBoard();
					if (helperMode != 0) {
						refreshPieces(false);
					}
					feedback = 5;
					return;
				}

				case 11: {
					// The rail is entered only when the player faces it. East of rail[0] needs
					// rotation 2 and gives state 5, otherwise rotation 3 gives state 4.
					CursorPos railPos = player.getPosition();
					int x = railPos.x;
					int y = railPos.y;
					int rail[];
					if ((rail = field.findRail(x, y)) != null) {
						boolean onRail = false;
						if (x > rail[0]) {
							if (player.getRotation() == 2) {
								onRail = true;
								player.setState(5);
							}
						} else if (player.getRotation() == 3) {
							onRail = true;
							player.setState(4);
						}

						if (onRail) {
							player.stop();

							player.setRail(rail);

							// Both the timer and its duration are set to 1500, so the ratio
							// between them starts at 1.
							transitionTimer = 1500;
							transitionDuration = 1500;

							field.updateGates();
							feedback = 7;

							// Input stays off during the rail move. Key flags are cleared so no
							// held key continues it.
							enableInput(false);

							if (!allDone && bossLevel && targetStage == bossStage) {
								player.setProtected(false);
								return;
							}
						}
					}
					break;
				}

				case 12:
					// The finale starts only after allCleared. Otherwise the code does nothing.
					if (allCleared) {
						player.stop();

						player.stopRail();

						player.setState(3);

						player.setFalling(1, true);
						player.beginFall();

						if (player.isOnWarp()) {
							field.applyWarp(player);
						}
						// For example, a length of 6 and a speed of 100 give a timer of 600.
						transitionTimer = player.getLength()
								* player.getSpeed();

						inFinale = true;
						CursorPos awardPos = player.getPosition();
						bonusX = awardPos.x;
						bonusY = awardPos.y;

						// inFinale was just set, so only extraPlaying decides the 200 point bonus.
						if (inFinale && !extraPlaying) {
							gained = addScore(200);
							message = "+" + gained;
							addMessage(bonusX, bonusY);
						}
					}
					break;

				case 14: {
					// A break protects the player and puts every active helper not in state 6 into
					// state 3.
					CursorPos breakPos = player.getPosition();
					if (field.breakAt(breakPos.x, breakPos.y)) {
						player.setProtected(true);
						syncBoard();
						if (helperMode != 0) {
							refreshPieces(false);
							for (int k = 0; k < pieces.length; k++) {
								if (pieces[k].isActive()) {
									if (pieces[k].getAnimState() != 6) {
										pieces[k].setState(3);
									}
								}
							}
						}
						feedback = 1;
					}
					if (helperMode != 0 && bossPhase == 5) {
						player.updateWithHelpers(field, pieces);
					} else {
						player.sync(field);
					}
					// Breaking ends before pushInFront(), so a push can follow in the same frame.
					player.setBreaking(false);
					pushInFront();
					return;
				}

				case 15:
					// A failed fall leaves the player idle with feedback 2 below.
					if (field.tryFall(player)) {
						player.stop();

						player.setState(3);

						player.setFalling(1, false);
						player.beginFall();

						if (player.isOnWarp()) {
							field.applyWarp(player);
						} else if (player.isOnTarget()) {
							int target = 0;
							int targets[] = field.getTargets();

							// Stage 2 picks the target by facing: 2 gives targets[1], 3 gives
							// targets[2], and any other facing gives 0.
							switch (stage) {
								case 1:
									target = targets[0];
									break;

								case 2:
									if (player.getFacing() == 2) {
										target = targets[1];
										break;
									}
									if (player.getFacing() == 3) {
										target = targets[2];
									}
									break;

								case 3:
									target = targets[3];
									break;

								default:
									break;
							}
							player.setTarget(target);
						}
						transitionTimer = player.getLength()
								* player.getSpeed();
						return;
					}
					player.setIdle(true);
					feedback = 2;
					return;

				case 16: {
					CursorPos bonusPos = player.getPosition();
					// A bonus shows option 9, and each of the first three also earns a credit.
					if (field.collectBonus(bonusPos.x, bonusPos.y)) {
						showHint(9);

						// With credits at 0, the increment to 1 attaches comboSprites[0].
						if (credits < 3) {
							credits++;
							comboSprite.attach(comboSprites[credits - 1]);
						}

						syncBoard();
						if (helperMode != 0) {
							refreshPieces(false);
						}

						feedback = 4;
						return;
					}
					break;
				}

				case 18:
					// Helper selection only acts on the helper layer. Elsewhere the action is
					// ignored.
					if (helperMode != 0) {
						int selected = player.getSelectedHelper();
						CursorPos playerPos = player.getPosition();

						// A moving helper is sent to the player's cell instead of being switched.
						if (pieces[selected].isMoving()) {
							pieces[selected].moveTo(playerPos.x, playerPos.y);
						} else if (player.isSwitching()) {
							Platform.vibrate(200);
							feedback = 3;

							// With the player on the helper's own cell, the helper stops and the
							// cell is cleared. Otherwise the helper splits.
							CursorPos gridPos = pieces[selected].getGridPosition();
							if (playerPos.x != gridPos.x
									|| playerPos.y != gridPos.y) {
								// hand the split part over to the first inactive helper
								for (int spare = 0; spare < pieces.length; spare++) {
									// The split goes to the first inactive helper other than the
									// selected one.
									if (!pieces[spare].isActive() && spare != selected) {
										pieces[spare].assign(pieces[selected].split(playerPos.x, playerPos.y));
										field.clearCell(playerPos.x, playerPos.y);
										pieces[selected].follow(player);
										// The spare starts only if it accepts the selected
										// helper's remaining data. Otherwise it stays inactive.
										if (pieces[spare].accepts(pieces[selected].getData())) {
											pieces[spare].setIndex(spare);
											pieces[spare].setVisible(true);
											pieces[spare].setState(3);
											pieces[spare].follow(player);
											syncPiece(spare, false);
											pieces[spare].reset();
											pieces[spare].plan(player, field, true);
											pieces[spare].update(player);

											// The new helper first links to every other active
											// helper, then notifyOthers() links them back to it.
											for (int other = 0; other < pieces.length; other++) {
												if (pieces[other].isActive() && other != spare) {
													pieces[spare].link(pieces[other], other);
												}
											}

											notifyOthers(spare);

											// The spare's linked flags follow each other helper's
											// active state.
											for (int other = 0; other < pieces.length; other++) {
												if (other != spare) {
													if (pieces[other].isActive()) {
														pieces[spare].setLinked(other, true);
													} else {
														pieces[spare].setLinked(other, false);
													}
												}
											}

											broadcast(spare, true);

											player.setHelperActive(spare, true);

											player.updateHelper(spare, pieces[spare]);
										}
										player.updateWithHelpers(field, pieces);
										return;
									}
								}
								// Without a free helper, nothing splits and only the player is
								// updated.
								player.updateWithHelpers(field, pieces);
								return;
							}
							pieces[selected].stop();
							field.clearCell(playerPos.x, playerPos.y);
						}
						player.updateWithHelpers(field, pieces);
						return;
					}
					break;

				default:
					break;
			}
	}

	final void syncActivePieces() {
		// Inactive helpers keep their last position.
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].isActive()) {
				pieces[i].follow(player);
			}
		}
	}

	/** Updates one helper for one frame */
	final void applyPieceResult(Player player, int index, int action) {
		// An arrived helper stops, plans again if it is not moving, and is sent to the player.
		if (pieces[index].hasArrived()) {
			feedback = 2;
			pieces[index].stop();
			if (!pieces[index].isMoving()) {
				pieces[index].plan(player, field, true);
			}
			player.updateHelper(index, pieces[index]);
		}
		if (pieces[index].isPushing()) {
			CursorPos pos = pieces[index].getPosition();
			int px = pos.x;
			int py = pos.y;
			// Same direction table as pushInFront(): 0 is up, 1 down, 2 right, 3 left.
			switch (pos.direction) {
				case 0:
					py--;
					break;

				case 1:
					py++;
					break;

				case 2:
					px++;
					break;

				case 3:
					px--;
					break;

				default:
					break;
			}
			if (field.push(px, py)) {
				syncBoard();
				refreshPieces(false);
			}
		}
		if (action != -1) {
			switch (action) {
				case 5: {
					feedback = 4;
					CursorPos pos = pieces[index].getPosition();
					// Helper collects change the map but add no score or message.
					field.collect(pieces, player, pos.x, pos.y);
					refreshPieces(false);
					syncBoard();
					break;
				}

				case 6: {
					feedback = 5;
					CursorPos pos = pieces[index].getPosition();
					// The true flag marks the chain as started by a helper.
					field.collectChain(pieces, player, true, pos.x, pos.y);
					refreshPieces(false);
					syncBoard();
					break;
				}

				case 14: {
					CursorPos pos = pieces[index].getPosition();
					if (field.breakAt(pos.x, pos.y)) {
						// The breaking helper is hit and set to state 5. Other active helpers not
						// in state 6 move to state 3.
						pieces[index].hit();
						pieces[index].setState(5);
						refreshPieces(false);
						syncBoard();
						for (int i = 0; i < pieces.length; i++) {
							if (pieces[i].isActive() && i != index) {
								if (pieces[i].getAnimState() != 6) {
									pieces[i].setState(3);
								}
							}
						}
					}
					break;
				}

				case 17: {
					CursorPos pos = pieces[index].getPosition();
					// A busy player only cancels and no switch happens.
					if (player.isBusy()) {
						player.cancel();
						return;
					}
					// On a switch, the player moves to the helper's cell, that cell is cleared and
					// active helpers follow.
					if (pieces[index].canSwitch()) {
						Platform.vibrate(200);
						feedback = 3;
						player.moveTo(pos.x, pos.y);
						field.clearCell(pos.x, pos.y);
						syncActivePieces();
					}
					return;
				}

				// Other actions return without updating the helper. Only actions 5, 6 and 14 reach
				// the update below.
				default:
					return;
			}
			pieces[index].update(player);
		}
	}

	final void notifyOthers(int index) {
		// Each active helper except the given one links to it.
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].isActive() && i != index) {
				pieces[i].link(pieces[index], index);
			}
		}
	}

	final void unlinkPiece(int index) {
		// Each active helper except the given one drops its link to it.
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].isActive() && i != index) {
				pieces[i].unlink(index);
			}
		}
	}

	final void broadcast(int index, boolean linked) {
		// Each active helper except the given one sets its linked flag for it.
		for (int i = 0; i < pieces.length; i++) {
			if (pieces[i].isActive() && i != index) {
				pieces[i].setLinked(index, linked);
			}
		}
	}

	/** Queues the current message to float up from the given cell */
	final void addMessage(int column, int row) {
		// With eight slots, the ninth message overwrites the oldest. For example, a head at 7
		// writes slot 7 and then wraps to 0.
		messages[bufferHead] = message;
		messageOffsets[bufferHead] = 0;
		messageColumns[bufferHead] = column;
		messageRows[bufferHead] = row;
		bufferHead++;
		if (bufferHead == messages.length) {
			bufferHead = 0;
		}
	}

	final void drawMessages(Graphics graphics) {
		// The player's shake offset also moves the messages.
		int shake = 0;
		if (player.isShaking()) {
			shake = player.getShakeOffset();
		}
		// Centres the grid and adds half a cell, so x is a cell's centre. A 240 wide screen with
		// 10 columns of 16 gives 40 + 8 = 48.
		int left = (Platform.screenWidth() - field.getColumns() * field.getCellWidth() >> 1)
				+ (field.getCellWidth() >> 1);
		// The grid is centred vertically. y is a cell's top edge, shifted by the shake.
		int top = (Platform.screenHeight() - field.getRows() * field.getCellHeight() >> 1) + shake;
		for (int i = 0; i < messages.length; i++) {
			if (messages[i] != "") {
				int x = messageColumns[i] * field.getCellWidth() + left;
				// The rise grows with the offset, so a message moves up as its offset grows.
				int y = messageRows[i] * field.getCellHeight() + top
						- messageRise * messageOffsets[i] / 400;
				// multiplier messages ("2x") use the main font
				if (messages[i].charAt(1) == 'x') {
					font.drawString(graphics, messages[i], x, y, 33);
				} else {
					smallFont.drawString(graphics, messages[i], x, y, 33);
				}
			}
		}
	}

	public static void drawBackground(Graphics graphics) {
		// menuAnimation must be set before this call.
		menuAnimation.drawAt(graphics, Platform.screenWidth() >> 1, Platform.screenHeight() >> 1);
	}

	void showDialog(String text, boolean wide) {
		// Any earlier dialog is closed first, which also turns input back on.
		closeDialog();
		dialogProgress = 0;
		dialog = new Menu();
		dialog.init(1, 1, 3);
		dialog.setType(AppCanvas.T_LIST);
		dialog.setItemSprite(0, 1, text, null, 0);
		// Height available between the two softkey bars. Width is nine tenths of the screen.
		int maxHeight = Platform.screenHeight() - (Platform.softkeyHeight() << 1);
		int width = Platform.screenWidth() * 9 / 10;
		if (wide) {
			width = Platform.screenWidth() * 9 / 10;
		}
		// For example, a 320 high screen with 20 high softkeys leaves 280, so the limit is 196.
		int heightLimit = maxHeight * 7 / 10;
		int height = dialog.layoutHeight(width, heightLimit);
		dialog.measure(width, height, false);
		AppCanvas.instance.refresh();
		// Input is turned off while the dialog shows. closeDialog() turns it back on.
		if (inputEnabled) {
			enableInput(false);
		}
	}

	void closeDialog() {
		// Does nothing when no dialog is open.
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
			if (!inputEnabled) {
				enableInput(true);
			}
			pointerPending = false;
		}
	}

	/** Draws a gradient panel framed by the border sprite */
	final void drawPanel(int x, int y, int width, int height) {
		Painter gc = Platform.getPainter();
		for (int row = 0; row < height; row++) {
			// Fades each row from red 229 and green 124 down. In a panel 100 high, the last row
			// has red 197 and green 97.
			gc.setColor(((229 - row * 33 / height) << 16) + ((124 - row * 28 / height) << 8));
			gc.fillRect(x, y + row, width, 1);
		}
		int clipX = gc.getClipX();
		int clipY = gc.getClipY();
		int clipWidth = gc.getClipWidth();
		int clipHeight = gc.getClipHeight();
		int halfWidth = borderSprite.getWidth() >> 1;
		int halfHeight = borderSprite.getHeight() >> 1;
		// Each edge is clipped to a half-sprite band outside the panel, so edge frames never cover
		// its face.
		gc.setClip(x, y - halfHeight, width, halfHeight);
		borderSprite.setFrame(1);
		for (int i = halfWidth; i < width; i += halfWidth) {
			borderSprite.draw(x + i, y);
		}
		gc.setClip(x + width, y, halfWidth, height);
		borderSprite.setFrame(3);
		for (int i = halfHeight; i < height; i += halfHeight) {
			borderSprite.draw(x + width, y + i);
		}
		gc.setClip(x, y + height, width, halfHeight);
		borderSprite.setFrame(5);
		for (int i = 0; i < width; i += halfWidth) {
			borderSprite.draw(x + i, y + height);
		}
		gc.setClip(x - halfWidth, y, halfWidth, height);
		borderSprite.setFrame(7);
		for (int i = 0; i < height; i += halfHeight) {
			borderSprite.draw(x, y + i);
		}
		// The clip is restored before the corners, so they can overlap both bands.
		gc.setClip(clipX, clipY, clipWidth, clipHeight);
		borderSprite.setFrame(0);
		borderSprite.draw(x, y);
		borderSprite.setFrame(2);
		borderSprite.draw(x + width, y);
		borderSprite.setFrame(4);
		borderSprite.draw(x + width, y + height);
		borderSprite.setFrame(6);
		borderSprite.draw(x, y + height);
	}

	final void enableInput(boolean enabled) {
		// Enabling does not restore the key flags. Keys count again only once pressed after this.
		if (enabled) {
			inputEnabled = true;
			return;
		}
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		firePressed = false;
		inputEnabled = false;
	}

	public final void startGame() {
		started = true;
		score = 0;
		credits = 0;
		extraRound = false;
		extraFinished = false;
		extraPlaying = false;
		pendingClear = false;
		if (gameMode == 1) {
			// A pending option, state 4, is left to be shown.
			if (nextState != 4) {
				int option = -1;
				// Levels 2 and 5 offer options 4 and 5. Other levels pass -1, and state 1 follows.
				if (currentLevel == 2) {
					option = 4;
				} else if (currentLevel == 5) {
					option = 5;
				}
				if (!showHint(option)) {
					nextState = 1;
				}
			}
		} else if (gameMode == 2) {
			// Challenge mode never offers an option at start.
			nextState = 1;
		}
	}

	final void clearInput() {
		// Resets the last action to -1, meaning none, along with all key state.
		lastInput = -1;
		inputState = 0;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		firePressed = false;
	}

	final void refreshSoftkeys() {
		Platform.refreshScreen();
		// Each state either sets the softkey or, once dialogProgress is 1000, confirms the dialog
		// with preset commands.
		switch (dialogState) {
			case 0:
				Platform.setCommand(9, 0);
				return;

			case 1:
			case 4:
				// dialogProgress equal to 1000 marks the dialog as ready, and a key press then confirms
				// it with a preset command.
				if (dialogProgress == 1000) {
					dialog.commands[0] = 1;
					dialog.confirm();
					return;
				}
				Platform.setCommand(9, 0);
				return;

			case 2:
			case 5:
				if (dialogProgress == 1000) {
					dialog.commands[0] = 1;
					dialog.confirm();
					return;
				}
				break;

			// State 3 confirms with two commands and sets no softkey while not ready.
			case 3:
				if (dialogProgress == 1000) {
					dialog.commands[0] = 2;
					dialog.commands[1] = 7;
					dialog.confirm();
				}
				break;

			default:
				break;
		}
	}

	public final void refreshLevel() {
		Platform.refreshScreen();
		// In state 4, the dialog is confirmed once it is ready. Otherwise the level softkeys are
		// set.
		if (dialogState == 4) {
			if (dialogProgress == 1000) {
				dialog.commands[0] = 1;
				dialog.confirm();
			}
		} else {
			// An unlocked level gets the select softkey, and every level gets back after it.
			if (session.getCurrentLevel() <= session.getMaxLevel()) {
				Platform.setCommand(AppCanvas.SK_SELECT, 0);
			}
			Platform.setCommand(AppCanvas.SK_BACK, 0);
		}
	}

	/** Reads the saved option flags and best scores */
	public final Record readState(Record reader) throws EOFException {
		// Reads 12 flags, 16 classic bests, 4 challenge bests, then scoreAccum, and the writer
		// must use the same order. If the record ends early, the fields read before the end are
		// already overwritten.
		for (int i = 0; i < tutorialSeen.length; i++) {
			tutorialSeen[i] = reader.readByte();
		}
		for (int i = 0; i < levelBest.length; i++) {
			levelBest[i] = reader.readInt();
		}
		for (int i = 0; i < challengeBest.length; i++) {
			challengeBest[i] = reader.readInt();
		}
		scoreAccum = reader.readInt();
		return reader;
	}
}
