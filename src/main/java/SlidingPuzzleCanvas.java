import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds the game screen, the frame loop and the command handling in one object; gameState further
 * divides the board screen into intro, go, play, pause, level end, bonus, time-up, name entry and
 * game complete phases.
 */
public class SlidingPuzzleCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Current screen: 0 before the first setScreen call, 1 board, 2 high scores, 3 main menu, 4
     * options, 5 splash, 6 help; paint, handleKey and showNotify all switch on it.
     */
    public int screenState;
    private final int FRAME_MS = 20;
    /**
     * Minimum length of one frame in milliseconds; run sleeps for whatever part of it painting did
     * not use.
     */
    private final int FRAME_LIMIT = 60;
    private final int CELL_SIZE = 16;
    private Thread gameThread;
    private Start start;
    /**
     * The frame loop in run continues only while this is true; it is set before the thread starts
     * so the first test passes.
     */
    public boolean running;
    private int screenWidth;
    private int screenHeight;
    /**
     * Logical key indices: each is a slot in keyStates and the value handed to handleKey.
     * KEY_DOWN's value 1 is also used by keyPressed as the just-pressed counter value.
     */
    private final int KEY_UP = 0;
    private final int KEY_DOWN = 1;
    private final int KEY_LEFT = 2;
    private final int KEY_RIGHT = 3;
    private final int KEY_FIRE = 4;
    private final int KEY_BACK = 5;
    private final int KEY_PAUSE = 6;
    private final int KEY_NEXT_ROUTE = 7;
    private final int KEY_UNDO = 8;
    /**
     * The count of frames a key is held before repeatHeldKeys repeats it.
     */
    private final int REPEAT_DELAY = 8;
    /**
     * Holds one counter per logical key: 0 released, 1 just pressed, higher values count frames
     * held. Index 5 is only reached through the Back and Pause commands, which keyPressed sends to
     * handleKey(KEY_BACK) directly.
     */
    private int[] keyStates = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Gates painting in run. setScreen and startGame write it from key and paint callbacks while
     * run reads it on the frame thread, which is why it is volatile.
     */
    private volatile boolean repaintPending = false;
    /**
     * Soft-key commands. setScreen removes all three and each screen's init adds back the ones it
     * uses; during play pauseCommand is added or removed as pausing becomes possible or not.
     */
    private Command selectCommand = new Command("Select", Command.SCREEN, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
    /**
     * Codes commandAction passes to keyPressed for Select and for Back or Pause. Being positive,
     * they skip the getGameAction step and are handled at once, with no counter and so no
     * auto-repeat.
     */
    private final int KEY_SOFT_LEFT = 100;
    private final int KEY_SOFT_RIGHT = 101;
    /**
     * bigSprites holds whole piece frames and sets the cell size; digitSprites draws menu digits
     * and pieces over a route; overlaySprites holds route segments and end caps; cellSprites frame
     * 0 is the cursor, 1 the selection and 2 the chain's first piece.
     */
    private SpriteSheet bigSprites;
    private SpriteSheet digitSprites;
    private SpriteSheet overlaySprites;
    private SpriteSheet cellSprites;
    /**
     * Three fixed images around the board, drawn at imagePositions and redrawn when dirtyImages
     * says so, since the cursor sprite can stray over them.
     */
    private Image[] stripImages;
    private Image flagImage;
    private Image logoImage;
    private Image titleImage;
    private Image splashImage;
    private final int GAME_KEYS_FIRE = 4;
    private final int LANG_ENGLISH = 0;
    private final int LANG_FRENCH = 1;
    private final int LANG_ITALIAN = 2;
    private final int LANG_SPANISH = 3;
    /**
     * Indices into messages. Some are bases that take an offset: MSG_EASY + difficulty,
     * MSG_ENGLISH + localeIndex, MSG_CONGRATULATIONS + 1 to 3, MSG_HELP_TEXT + pageIndex and
     * MSG_HELP_TITLE + pageIndex. With eight help pages the texts use 49 to 56 and the titles 57
     * to 64, so every language resource must keep those runs in this order.
     */
    private final int MSG_PRESS_KEY = 0;
    private final int MSG_TITLE = 1;
    private final int MSG_NEW_GAME = 2;
    private final int MSG_EXTRA_MENU = 3;
    private final int MSG_CONTINUE = 4;
    private final int MSG_HIGH_SCORES = 5;
    private final int MSG_OPTIONS = 6;
    private final int MSG_HELP = 7;
    private final int MSG_EXTRA_HEADER = 8;
    private final int MSG_NAME = 9;
    private final int MSG_SCORE = 10;
    private final int MSG_LEVEL = 11;
    private final int MSG_POINTS = 12;
    private final int MSG_LEVEL_PREFIX = 13;
    private final int MSG_GO = 14;
    private final int MSG_TIME_UP = 15;
    private final int MSG_PAUSED = 16;
    private final int MSG_HIGH_SCORE = 17;
    private final int MSG_ENTER_NAME = 18;
    private final int MSG_ENTER_NAME_HINT = 19;
    private final int MSG_EXIT = 20;
    private final int MSG_DIFFICULTY = 21;
    private final int MSG_EASY = 22;
    private final int MSG_NORMAL = 23;
    private final int MSG_HARD = 24;
    private final int MSG_SOUND = 25;
    private final int MSG_ON = 26;
    private final int MSG_OFF = 27;
    private final int MSG_EXTRA_OPTION = 28;
    private final int MSG_LANGUAGE = 29;
    private final int MSG_ENGLISH = 30;
    private final int MSG_FRENCH = 31;
    private final int MSG_ITALIAN = 32;
    private final int MSG_SPANISH = 33;
    private final int MSG_LEVEL_COMPLETE = 34;
    private final int MSG_STATISTICS = 35;
    private final int MSG_AVERAGE_CHAIN = 36;
    private final int MSG_LONGEST_CHAIN = 37;
    private final int MSG_MOVES = 38;
    private final int MSG_TIME = 39;
    private final int MSG_SECONDS = 40;
    private final int MSG_TOTAL_POINTS = 41;
    private final int MSG_BONUS = 42;
    private final int MSG_CONGRATULATIONS = 43;
    private final int MSG_NEXT = 47;
    private final int MSG_PAGE = 48;
    private final int MSG_HELP_TEXT = 49;
    private final int MSG_HELP_TITLE = 57;
    /**
     * One buffer per string of the current language; loadMessages replaces the whole array when
     * the language changes.
     */
    private StringBuffer[] messages;
    private int localeIndex;
    /**
     * Compared with the microedition.locale property by exact equality, so a value such as en-US
     * matches no entry and resetState keeps English, index 0.
     */
    private String[] LOCALES = {"en", "fr", "it", "es"};
    /**
     * The three fonts are read from the asset stream in this declared order by loadAssets; only
     * largeFont is built with the true flag.
     */
    private TextRenderer largeFont;
    private TextRenderer tickerFont;
    private TextRenderer smallFont;
    private final int MUSIC_COUNT = 9;
    /**
     * Sound numbers: playMusic opens the resource named /m followed by the number, so SOUND_CLICK
     * plays /m4.
     */
    private final int SOUND_LEVEL_START = 0;
    private final int SOUND_SELECT = 1;
    private final int SOUND_CLEAR = 2;
    private final int SOUND_ERROR = 3;
    private final int SOUND_CLICK = 4;
    private final int SOUND_TIME_UP = 5;
    private final int SOUND_HIGH_SCORE = 6;
    private final int SOUND_GAME_COMPLETE = 7;
    private final int SOUND_LEVEL_COMPLETE = 8;
    /**
     * The single MIDI player; playMusic closes it before opening the next sound, so a new sound
     * always cuts off the one before.
     */
    private Player midiPlayer;
    /**
     * Name of the record store that holds the one record written by saveRecord.
     */
    private final String RECORD_NAME = "PuXXXle";
    /**
     * Eight table rows, three characters per name and two digits for the level column. initials
     * must be at least NAME_LENGTH long, because insertScore copies a full name's length out of
     * it.
     */
    private final int HIGH_SCORE_COUNT = 8;
    private final int NAME_LENGTH = 3;
    private final int INITIALS_LENGTH = 3;
    private final int LEVEL_COUNT = 6;
    private final int LEVEL_DIGITS = 2;
    /**
     * Parallel arrays forming the high score table, kept in descending score order by insertScore;
     * index i in each array belongs to the same row.
     */
    private int[] highScores;
    private int[] scoreLevels;
    private char[][] playerNames;
    /**
     * 0 easy, 1 normal, 2 hard: it indexes LEVEL_TIMES and the MSG_EASY run, and scales both the
     * chain score and the time bonus by 1 + difficulty.
     */
    private int difficulty;
    private boolean musicOn;
    /**
     * True when the saved fields describe a game that can be resumed; it enables the Continue item
     * and decides whether saveRecord and loadRecord include the saved game.
     */
    private boolean hasSave;
    /**
     * Saved board, one int per cell indexed [row][column]: the low 16 bits hold the piece and the
     * bits above hold previousPiece. initGame starts every cell at 13 | 0xd0000, that is piece 13
     * and previous piece 13.
     */
    private int[][] savedCells;
    private int savedLevel;
    private int savedScore;
    private int savedMoves;
    private int savedMovesCount;
    private int savedPathLength;
    private int savedMaxPath;
    private long savedTime;
    private int savedRemaining;
    /**
     * Stored copy of savedPath, the undo log, as written to and read from the record.
     */
    private IntList savedStack;
    /**
     * Asks paint to fill the whole screen white once before the current screen's painter runs.
     */
    private boolean needsClear;
    /**
     * A single BorderFrame reused for every framed panel; callers set its bounds or centre it and
     * set dirty before each paintBorder.
     */
    private BorderFrame board;
    private ListMenu menu;
    /**
     * Scratch text buffer shared by the painters; each screen's init allocates a new one.
     */
    private StringBuffer textBuffer;
    private Random random;
    private final int BOARD_SIZE = 8;
    private final int MIN_PIECES = 1;
    private final int NOT_FOUND = -1;
    private final int COL_NAME_HEADER_X = 24;
    private final int COL_SCORE_HEADER_X = 73;
    private final int COL_LEVEL_HEADER_X = 113;
    private final int COL_NAME_X = 23;
    private final int COL_SCORE_X = 71;
    private final int COL_LEVEL_X = 112;
    private StringBuffer[] slotLabels;
    private StringBuffer[] slotScores;
    private StringBuffer[] slotLevels;
    private final int MENU_NEW_GAME = 0;
    private final int MENU_CONTINUE = 1;
    private final int MENU_HIGH_SCORES = 2;
    private final int MENU_HELP = 3;
    private final int MENU_OPTIONS = 4;
    private final int MENU_EXIT = 5;
    private final int LAST_MENU_ITEM = 5;
    private final int LOGO_Y = 32;
    private final int CENTER_X = 64;
    private final int PROMPT_Y = 105;
    /**
     * Six random digits chosen on each visit to the main menu, drawn one at each position in
     * digitPositions.
     */
    private int[] randomDigits = {0, 0, 0, 0, 0, 0};
    private final int[][] digitPositions = {
        {2, 46},
        {20, 29},
        {95, 29},
        {113, 46},
        {2, 81},
        {113, 81}
    };
    /**
     * False until the first key on the main menu, which only swaps the press-key prompt for the
     * menu.
     */
    private boolean introDone;
    /**
     * Requests the menu background, logo and digits; paintMenu clears it after drawing them.
     */
    private boolean menuDirty = false;
    private final int OPTION_DIFFICULTY = 0;
    private final int OPTION_SOUND = 1;
    private final int OPTION_LANGUAGE = 2;
    private final int OPTION_BACK = 3;
    private final int SPLASH_MS = 4000;
    private final int COLOR_WHITE = 0x00FFFFFF;
    private static final StringBuffer POWERED_BY = new StringBuffer("Powered by mobilegames.example");
    /**
     * Time the splash screen began; paintSplash moves on to the menu once SPLASH_MS has passed.
     */
    private long startMillis;
    /**
     * Help has eight pages, so pageIndex runs from 0 to 7.
     */
    private int pageCount = 8;
    private int pageIndex;
    private boolean pageDirty;
    /**
     * How far the cursor sprite reaches past a cell's centre; markDirty uses it to decide whether
     * the cursor overlaps the right or bottom strip image.
     */
    private final int CURSOR_MARGIN_X = 14;
    private final int CURSOR_MARGIN_Y = 14;
    /**
     * Board cells indexed [row][column]; each holds its piece, previous piece, overlay, dirty and
     * visited flags and its pixel position.
     */
    private Layout[][] cells;
    /**
     * Per-kind quotas used by generateLevel; the index is the piece kind, ten kinds at most.
     */
    private int[] pieceCounts;
    /**
     * Cell size comes from bigSprites frame 0 and the board is eight cells each way; cursor and
     * selection positions are pixel offsets in steps of these sizes.
     */
    private int cellWidth;
    private int cellHeight;
    private int boardWidth;
    private int boardHeight;
    /**
     * Centre of the board on screen, where the ticker messages are placed.
     */
    private int textX;
    private int textY;
    /**
     * Background picture for the current level, seen through empty cells; loadBoardImage replaces
     * it for each level.
     */
    private Image tileImage;
    /**
     * Undo log: the pathPieces entries of every committed chain, appended in order, each carrying
     * its move number.
     */
    private IntList savedPath;
    /**
     * Screen offset of the board; paintBoard translates by it so that cell positions stay
     * board-relative.
     */
    private final int BOARD_X = 7;
    private final int BOARD_Y = 0;
    private final int BOARD_WIDTH_PX = 112;
    private final int BOARD_HEIGHT_PX = 112;
    /**
     * Current level, 0 to 5 once a game runs; startGame sets -1 so that the first nextLevel lands
     * on 0.
     */
    private int level;
    private int score;
    /**
     * Number of chains committed on this level and not undone; it is stored in each chain entry as
     * the move number, commitPath raises it and undoMove lowers it.
     */
    private int movesUsed;
    /**
     * Moves statistic on the level summary; commits and undos each add one.
     */
    private int movesCount;
    /**
     * Set to 64, the cell count, by generateLevel; the summary divides it by movesUsed for the
     * average chain figure.
     */
    private int pathLength;
    /**
     * Most pieces in one committed chain on this level.
     */
    private int maxPathLength;
    /**
     * Time allowed for the level in milliseconds, set by generateLevel and passed to
     * timerBar.reset.
     */
    private long levelTime;
    /**
     * Cursor position in board pixels, always a whole number of cells from the board origin.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Pixel position of the chain's current last piece, where the selection marker is drawn; it
     * has meaning only while pieceSelected is true.
     */
    private int selectedX;
    private int selectedY;
    private boolean pieceSelected;
    private final int STRIP_IMAGE_COUNT = 3;
    private final int[][] imagePositions = {
        {0, 0},
        {119, 0},
        {0, 112}
    };
    private final int TIMER_X = 7;
    private final int TIMER_START = 0;
    private final int TIMER_LENGTH = 122;
    private final int TIMER_HEIGHT = 3;
    /**
     * Screen positions of the score and level texts under the board.
     */
    private final int SCORE_TEXT_X = 50;
    private final int SCORE_TEXT_Y = 116;
    private final int LEVEL_TEXT_X = 100;
    private final int LEVEL_TEXT_Y = 116;
    private final int SUMMARY_X = 7;
    private final int SUMMARY_Y = 0;
    private final int SUMMARY_W = 112;
    private final int SUMMARY_H = 112;
    /**
     * Dirty groups for markDirty. Each group fills its own nibble and is tested with (mask &
     * group) == group, so groups combine with |, and DIRTY_ALL, with every bit set, selects all of
     * them.
     */
    private final int DIRTY_ALL = -1;
    private final int DIRTY_CELLS = 0xF0000000;
    private final int DIRTY_CURSOR = 0x0F000000;
    private final int DIRTY_FRAME = 0x00F00000;
    private final int DIRTY_HUD = 0x000F0000;
    private final int DIRTY_TIMER = 0x0000F000;
    private final int DIRTY_TICKER = 0x00000F00;
    private final int DIRTY_SELECTION = 0x000000F0;
    private final int DIRTY_PATH = 0x0000000F;
    /**
     * Column and row offsets of the two-by-two block of cells the cursor sprite can cover, since
     * it is drawn half a cell right and down from its cell.
     */
    private final int[][] DIRS = {
        {0, 0},
        {1, 0},
        {0, 1},
        {1, 1}
    };
    /**
     * Redraw flags for the three strip images and for the score and level text; paintBoard clears
     * each one after drawing.
     */
    private boolean[] dirtyImages;
    private boolean dirtyHud;
    /**
     * One-shot redraw flag for the level summary, name entry and game complete screens; the
     * painter clears it after a full draw.
     */
    private boolean transitionPending;
    /**
     * Display times in milliseconds for the level intro ticker, the go ticker and the time-up
     * ticker.
     */
    private final int LEVEL_INTRO_MS = 3500;
    private final int GO_MS = 1000;
    private final int TIME_UP_MS = 3000;
    /**
     * Level timer; code here reads and writes its remaining and totalTime fields directly, besides
     * calling pause, resume and reset.
     */
    private ProgressBar timerBar;
    private Tooltip ticker;
    /**
     * Level time per difficulty, less LEVEL_TIME_STEP per level and never under MIN_LEVEL_TIME.
     * For example normal, level 3: 220000 - 15000 = 205000 ms.
     */
    private final int[] LEVEL_TIMES = {250000, 220000, 180000};
    private final int LEVEL_TIME_STEP = 5000;
    private final int MIN_LEVEL_TIME = 120000;
    /**
     * A committed chain of n pieces scores n * n * 25 * (1 + difficulty); three pieces on normal
     * give 9 * 25 * 2 = 450.
     */
    private final int CHAIN_SCORE = 25;
    /**
     * Bonus per unit of time left, times 1 + difficulty. With 40 units left on hard the bonus is
     * 40 * 15 * 3 = 1800 points.
     */
    private final int BONUS_PER_SECOND = 15;
    /**
     * bonusTotal is the bonus earned at level end; bonusCounter is the amount shown, counted up to
     * it during the bonus state.
     */
    private int bonusTotal;
    private int bonusCounter;
    /**
     * The level summary switches to the bonus count by itself after this many milliseconds.
     */
    private final int SUMMARY_MS = 5000;
    private long endMillis;
    /**
     * Phases of the board screen. Their order matters: pauseGame pauses only states below
     * STATE_LEVEL_DONE, which are playing, intro and go. No state uses the value 3.
     */
    private final int STATE_PLAYING = 0;
    private final int STATE_INTRO = 1;
    private final int STATE_GO = 2;
    private final int STATE_LEVEL_DONE = 4;
    private final int STATE_BONUS = 5;
    private final int STATE_PAUSED = 6;
    private final int STATE_TIME_UP = 7;
    private final int STATE_ENTER_NAME = 8;
    private final int STATE_GAME_COMPLETE = 9;
    /**
     * Two-row menu shown while paused: row 0 continues, row 1 exits to the main menu.
     */
    private ListMenu pauseMenu;
    private int gameState;
    /**
     * Search time budget in milliseconds; once it has passed, searchStep stops as soon as at least
     * one route is known.
     */
    private final int SEARCH_MS = 350;
    private long searchStart;
    /**
     * At most six candidate routes are kept per link, and a route may change direction at most
     * twice.
     */
    private final int MAX_PATHS = 6;
    private final int MAX_TURNS = 2;
    /**
     * Directions index DIRECTION_DELTAS and OPPOSITE and are stored in bits 22-23 of a cell code;
     * DIR_NONE is what directionTo returns when the target is not a neighbour.
     */
    private final int DIR_UP = 0;
    private final int DIR_DOWN = 1;
    private final int DIR_LEFT = 2;
    private final int DIR_RIGHT = 3;
    private final int DIR_NONE = 4;
    /**
     * Reverse of each direction; for example OPPOSITE[DIR_RIGHT] is DIR_LEFT.
     */
    private final int[] OPPOSITE = {1, 0, 3, 2};
    /**
     * Masks passed to indexOf: CELL_MASK matches on column and row only, PIECE_MASK on the chain
     * flag and chain index, bits 15 to 21.
     */
    private final int CELL_MASK = 0xFF000000;
    private final int PIECE_MASK = 0x003F8000;
    /**
     * Cell codes of the chain's pieces in order, index 0 being the first piece.
     */
    private IntList pathPieces;
    /**
     * Every cell of the chain's routes, pieces and empty cells alike, in walking order; it drives
     * the overlay animation and the visited flags.
     */
    private IntList pathCells;
    /**
     * Route being grown by searchStep, one entry per depth.
     */
    private IntList searchPath;
    /**
     * Routes found for the current link, kept sorted shortest first; pathCount says how many are
     * valid and pathIndex which one is shown.
     */
    private IntList[] candidatePaths;
    private int pathCount;
    private int pathIndex;
    private int stepIndex;
    /**
     * Length of pathCells before the current link was added, so applyPath can replace just that
     * link.
     */
    private int linkStart;
    /**
     * Kind the chain must match; it is 11 or 12 while the chain holds only wildcards.
     */
    private int pieceType;
    /**
     * Column and row step for up, down, left and right, in the order of the DIR_ values.
     */
    private int[][] DIRECTION_DELTAS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    /**
     * overlaySprites frames for straight, corner and end pieces of a route; end caps are SEG_END +
     * direction, frames 6 to 9.
     */
    private final int SEG_HORIZONTAL = 0;
    private final int SEG_VERTICAL = 1;
    private final int SEG_DOWN_RIGHT = 2;
    private final int SEG_DOWN_LEFT = 3;
    private final int SEG_UP_RIGHT = 4;
    private final int SEG_UP_LEFT = 5;
    private final int SEG_END = 6;
    // previous direction, next direction, overlay frame
    private int[][] TRANSITIONS = {
        {DIR_UP, DIR_UP, SEG_VERTICAL}, {DIR_UP, DIR_LEFT, SEG_DOWN_LEFT},
        {DIR_UP, DIR_RIGHT, SEG_DOWN_RIGHT}, {DIR_DOWN, DIR_DOWN, SEG_VERTICAL},
        {DIR_DOWN, DIR_LEFT, SEG_UP_LEFT}, {DIR_DOWN, DIR_RIGHT, SEG_UP_RIGHT},
        {DIR_LEFT, DIR_UP, SEG_UP_RIGHT}, {DIR_LEFT, DIR_DOWN, SEG_DOWN_RIGHT},
        {DIR_LEFT, DIR_LEFT, SEG_HORIZONTAL}, {DIR_RIGHT, DIR_UP, SEG_UP_LEFT},
        {DIR_RIGHT, DIR_DOWN, SEG_DOWN_LEFT}, {DIR_RIGHT, DIR_RIGHT, SEG_HORIZONTAL}
    };
    /**
     * True while a chain is being built; paintBoard then advances the route animation one cell per
     * frame.
     */
    private boolean hintShown;
    /**
     * Bounds of the outer panel and of the box holding the three letters on the name entry screen.
     */
    private final int ENTRY_FRAME_X = 7;
    private final int ENTRY_FRAME_Y = 0;
    private final int ENTRY_FRAME_W = 112;
    private final int ENTRY_FRAME_H = 112;
    private final int ENTRY_BOX_X = 29;
    private final int ENTRY_BOX_Y = 76;
    private final int ENTRY_BOX_W = 68;
    private final int ENTRY_BOX_H = 24;
    /**
     * Letters being entered and the index of the one being edited, 0 to 2.
     */
    private char[] initials;
    private int initialIndex;

    /**
     * Sets a fixed 128 by 128 screen, loads every asset, message and the saved record, then starts
     * the frame thread. The thread finds screenState 0 and repaintPending false, so it draws
     * nothing until setScreen is called.
     */
    public SlidingPuzzleCanvas(Start start) {
        this.start = start;
        screenState = 0;
        screenWidth = 128;
        screenHeight = 128;

        setCommandListener(this);
        loadAssets();
        running = true;
        try {
            gameThread = new Thread(this);
            gameThread.start();
        } catch (Exception ignored) {}
    }

    /**
     * Switches screens. repaintPending is cleared first so the frame thread starts no new frame
     * while the new screen's fields are being built, and all three commands are removed so each
     * init adds only what its screen needs.
     */
    public synchronized void setScreen(int newScreen) {
        repaintPending = false;
        screenState = newScreen;
        needsClear = true;
        removeCommand(selectCommand);
        removeCommand(backCommand);
        removeCommand(pauseCommand);
        switch (screenState) {
            case 1:
                initGameScreen();
                break;
            case 2:
                initScoreScreen();
                break;
            case 3:
                initMenu();
                break;
            case 4:
                initOptions();
                break;
            case 5:
                startClock();
                break;
            case 6:
                initHelp();
                break;
            default:
                break;
        }
        // The board keeps drawing off until startGame has set up a level; activateMenuItem calls
        // it right after this.
        if (screenState != 1) {
            repaintPending = true;
        }
    }

    /**
     * Frame loop: repeat held keys, request a repaint and wait for it with serviceRepaints, then
     * sleep out the rest of FRAME_LIMIT. A frame that took 15 ms sleeps 45 ms; one that took 60 ms
     * or more only yields. While repaintPending is false the loop just tests it again.
     */
    public void run() {
        long frameStart;
        long delay;
        while (running) {
            if (repaintPending) {
                frameStart = System.currentTimeMillis();
                repeatHeldKeys();
                repaint();
                serviceRepaints();
                delay = System.currentTimeMillis() - frameStart;
                if (delay < FRAME_LIMIT) {
                    try {
                        Thread.sleep(FRAME_LIMIT - delay);
                    } catch (InterruptedException ignored) {}
                } else {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Reads the language resource named /l followed by the index, so Italian, index 2, reads /l2.
     * The first byte is the string count, a signed byte, so at most 127 strings; each string
     * follows in readString format.
     */
    private void loadMessages(int localeIndex) {
        try {
            DataInputStream in = new DataInputStream(
                    getClass().getResourceAsStream("/l" + localeIndex));
            messages = new StringBuffer[in.readByte()];
            for (int i = 0; i < messages.length; i++) {
                messages[i] = new StringBuffer();
                readString(in, messages[i]);
            }
            in.close();
        } catch (IOException ignored) {}
    }

    /**
     * Plays sound resource /m plus songNumber once, at full volume, unless music is off. The old
     * player is stopped and closed first, and any failure is swallowed so that sound never
     * interrupts play.
     */
    private void playMusic(int songNumber) {
        if (!musicOn) {
            return;
        }
        try {
            if (midiPlayer != null) {
                if (midiPlayer.getState() == Player.STARTED) {
                    midiPlayer.stop();
                }
                midiPlayer.close();
            }
            midiPlayer = Manager.createPlayer(
                    getClass().getResourceAsStream("/m" + songNumber),
                    "audio/midi");
            midiPlayer.realize();

            VolumeControl vc = (VolumeControl) midiPlayer.getControl("javax.microedition.media.control.VolumeControl");
            if (vc != null) {
                vc.setLevel(100);
            }
            midiPlayer.setLoopCount(1);
            midiPlayer.prefetch();
            midiPlayer.start();
        } catch (Exception ignored) {}
    }

    /**
     * Releases the player; playMusic creates a new one on its next call.
     */
    public void stopMusic() {
        if (midiPlayer != null) {
            midiPlayer.close();
            midiPlayer = null;
        }
    }

    /**
     * Allocates the high score table and the saved-game holders, fills the saved board with empty
     * cells, then loads the record or falls back to defaults. Messages load last because the
     * record supplies localeIndex.
     */
    private void initGame() {
        highScores = new int[HIGH_SCORE_COUNT];
        scoreLevels = new int[HIGH_SCORE_COUNT];
        playerNames = new char[HIGH_SCORE_COUNT][];
        for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
            playerNames[i] = new char[NAME_LENGTH];
        }
        savedStack = new IntList(32);
        savedCells = new int[BOARD_SIZE][];
        for (int i = 0; i < BOARD_SIZE; i++) {
            savedCells[i] = new int[BOARD_SIZE];
            for (int j = 0; j < BOARD_SIZE; j++) {
                savedCells[i][j] = 13;
                savedCells[i][j] |= 0xd0000;
            }
        }

        if (!loadRecord()) {
            resetState();
        }
        loadMessages(localeIndex);
    }

    /**
     * Defaults used when no record can be read: language from the device locale, normal
     * difficulty, music on, no saved game, and a table of zero scores named xxx.
     */
    private void resetState() {
        localeIndex = 0;
        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
            for (int i = 0; i < LOCALES.length; i++) {
                if (locale.equals(LOCALES[i])) {
                    localeIndex = i;
                    break;
                }
            }
        }
        difficulty = 1;
        musicOn = true;
        hasSave = false;
        savedLevel = 0;
        savedScore = 0;
        savedMoves = 0;
        savedMovesCount = 0;
        savedPathLength = 0;
        savedMaxPath = 0;
        savedTime = 0L;
        savedRemaining = 0;
        for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
            highScores[i] = 0;
            scoreLevels[i] = 0;
            playerNames[i][0] = 'x';
            playerNames[i][1] = 'x';
            playerNames[i][2] = 'x';
        }
    }

    /**
     * Reads the newest record, whose id is one below getNextRecordID; saveRecord recreates the
     * store on every save, so it holds just that record. Fields are read in exactly the order
     * saveRecord writes them. Returns true only when the whole record was read; a missing store or
     * any read error gives false and initGame then uses resetState.
     */
    public boolean loadRecord() {
        boolean result = false;
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_NAME, false);
            int recordId = store.getNextRecordID() - 1;

            ByteArrayInputStream byteIn = new ByteArrayInputStream(store.getRecord(recordId));
            DataInputStream in = new DataInputStream(byteIn);
            for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
                for (int j = 0; j < NAME_LENGTH; j++) {
                    playerNames[i][j] = in.readChar();
                }
                highScores[i] = in.readInt();
                scoreLevels[i] = in.readInt();
            }
            localeIndex = in.readInt();
            difficulty = in.readInt();
            musicOn = in.readBoolean();
            hasSave = in.readBoolean();
            if (hasSave) {
                for (int i = 0; i < BOARD_SIZE; i++) {
                    for (int j = 0; j < BOARD_SIZE; j++) {
                        savedCells[i][j] = in.readInt();
                    }
                }
                savedLevel = in.readInt();
                savedScore = in.readInt();
                savedMoves = in.readInt();
                savedMovesCount = in.readInt();
                savedPathLength = in.readInt();
                savedMaxPath = in.readInt();
                savedTime = in.readLong();
                savedRemaining = in.readInt();
                // Reads back the undo log in the form savedStack.write produced in saveRecord.
                savedStack.read(in);
            }
            store.closeRecordStore();
            result = true;
            in.close();
            byteIn.close();
            return result;
        } catch (IOException ignored) {
        } catch (RecordStoreNotFoundException ignored) {
            result = false;
        } catch (RecordStoreException ignored) {
        }
        return result;
    }

    /**
     * Rewrites all persistent data: the store is deleted, recreated and given one record. Layout:
     * for each of the eight rows three chars, the score and the level; then language, difficulty,
     * music flag and hasSave; and only when hasSave is set, 64 cell ints row by row, six ints, the
     * timer total as a long, the remaining time and the undo log. Errors are ignored.
     */
    public void saveRecord() {
        RecordStore store;
        try {
            try {
                // A missing store is expected on the first save and is not treated as an error.
                RecordStore.deleteRecordStore(RECORD_NAME);
            } catch (RecordStoreNotFoundException ignored) {
            }
            store = RecordStore.openRecordStore(RECORD_NAME, true);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            byte[] data;
            DataOutputStream out = new DataOutputStream(byteOut);

            for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
                for (int j = 0; j < NAME_LENGTH; j++) {
                    out.writeChar(playerNames[i][j]);
                }
                out.writeInt(highScores[i]);
                out.writeInt(scoreLevels[i]);
            }
            out.writeInt(localeIndex);
            out.writeInt(difficulty);
            out.writeBoolean(musicOn);
            out.writeBoolean(hasSave);
            if (hasSave) {
                for (int i = 0; i < BOARD_SIZE; i++) {
                    for (int j = 0; j < BOARD_SIZE; j++) {
                        out.writeInt(savedCells[i][j]);
                    }
                }
                out.writeInt(savedLevel);
                out.writeInt(savedScore);
                out.writeInt(savedMoves);
                out.writeInt(savedMovesCount);
                out.writeInt(savedPathLength);
                out.writeInt(savedMaxPath);
                out.writeLong(savedTime);
                out.writeInt(savedRemaining);
                savedStack.write(out);
            }
            data = byteOut.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            out.close();
            byteOut.close();
        } catch (IOException ignored) {
        } catch (RecordStoreException ignored) {
        }
    }

    /**
     * Finds the first row whose score is strictly lower than newScore. With insert false it only
     * reports whether the score qualifies; with insert true it also shifts lower rows down,
     * dropping the last, and writes the new row. Ties rank below equal scores: with 500, 300, 0 a
     * new 300 goes to row 2. A score of 0 never beats a zero row. initialsBuf may be null only
     * when insert is false.
     */
    private boolean insertScore(int newScore, int newLevel, char[] initialsBuf, boolean insert) {
        boolean result = false;
        for (int i = 0; i < highScores.length && !result; i++) {
            if (newScore > highScores[i]) {
                if (insert) {
                    for (int j = highScores.length - 1; j > i; j--) {
                        highScores[j] = highScores[j - 1];
                        scoreLevels[j] = scoreLevels[j - 1];
                        System.arraycopy(playerNames[j - 1], 0, playerNames[j], 0, playerNames[j].length);
                    }
                    highScores[i] = newScore;
                    scoreLevels[i] = newLevel;
                    System.arraycopy(initialsBuf, 0, playerNames[i], 0, playerNames[i].length);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Clears to white once when needsClear is set, then hands the Graphics to the current screen's
     * painter.
     */
    public void paint(Graphics g) {
        if (needsClear) {
            g.setColor(COLOR_WHITE);
            g.fillRect(0, 0, screenWidth, screenHeight);
            needsClear = false;
        }
        switch (screenState) {
            case 1:
                paintBoard(g);
                break;
            case 2:
                paintScores(g);
                break;
            case 3:
                paintMenu(g);
                break;
            case 4:
                paintOptions(g);
                break;
            case 5:
                paintSplash(g);
                break;
            case 6:
                paintHelp(g);
                break;
            default:
                break;
        }
    }

    /**
     * Called when the canvas comes back into view; it flags everything on the screens that redraw
     * only dirty parts, so whatever another Displayable covered is drawn again.
     */
    public void showNotify() {
        switch (screenState) {
            case 1:
                pauseMenu.dirty = true;
                markDirty(DIRTY_ALL);
                break;
            case 3:
                menuDirty = true;
                menu.dirty = true;
                break;
            case 4:
                menu.dirty = true;
                break;
            case 6:
                pageDirty = true;
                break;
            default:
                break;
        }
    }

    /**
     * Leaving the board screen for another Displayable pauses the game, which also stops the
     * timer.
     */
    public void hideNotify() {
        if (screenState == 1) {
            pauseGame();
        }
    }

    /**
     * Runs auto-repeat for held keys once per frame. A counter starts at 1 on press and rises by
     * one per frame. Once it passes REPEAT_DELAY (8), the key is handled every frame. At the 60 ms
     * frame minimum that is about eight frames, near half a second, before repeating starts. The
     * unbounded loop ends on the ArrayIndexOutOfBoundsException past the last counter.
     */
    public void repeatHeldKeys() {
        try {
            for (int i = 0;; i++) {
                if (keyStates[i] > 0) {
                    if (keyStates[i] > REPEAT_DELAY) {
                        // Past the delay the key is handled on every frame and its counter stops
                        // growing.
                        handleKey(i);
                    } else {
                        keyStates[i]++;
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException ignored) {}
    }

    /**
     * Negative codes are device keys, which getGameAction turns into game actions such as
     * Canvas.UP; digit, star and pound codes are positive and pass through. The key's counters are
     * set to 1, then every key whose counter is exactly 1 is handled, so a diagonal digit moves
     * both ways at once.
     */
    public void keyPressed(int keyCode) {
        if (keyCode < 0) {
            keyCode = getGameAction(keyCode);
        }
        if (keyCode == KEY_SOFT_LEFT) {
            handleKey(KEY_FIRE);
        } else if (keyCode == KEY_SOFT_RIGHT) {
            handleKey(KEY_BACK);
        } else {
            // KEY_DOWN is 1, the just-pressed counter value, and does not mean the down direction
            // here.
            setKeyState(keyCode, KEY_DOWN);
            try {
                for (int i = 0;; i++) {
                    if (keyStates[i] == KEY_DOWN) {
                        handleKey(i);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {}
        }
    }

    /**
     * Clearing the counters stops repeating; a diagonal digit clears both of its directions.
     */
    public void keyReleased(int keyCode) {
        if (keyCode < 0) {
            keyCode = getGameAction(keyCode);
        }
        setKeyState(keyCode, 0);
    }

    /**
     * Back and Pause both send the soft-right value, so every handler treats KEY_BACK as back or
     * pause.
     */
    public void commandAction(Command key, Displayable c) {
        if (key == selectCommand) {
            keyPressed(KEY_SOFT_LEFT);
        } else if (key == backCommand) {
            keyPressed(KEY_SOFT_RIGHT);
        } else if (key == pauseCommand) {
            keyPressed(KEY_SOFT_RIGHT);
        }
    }

    /**
     * Maps keys to counters. Diagonal digits 1, 3, 7 and 9 set two direction counters at once. 5
     * acts as fire, 0 as KEY_PAUSE, star as KEY_NEXT_ROUTE and pound as KEY_UNDO.
     */
    private void setKeyState(int keyCode, int state) {
        switch (keyCode) {
            case Canvas.UP:
                keyStates[KEY_UP] = state;
                break;
            case Canvas.LEFT:
                keyStates[KEY_LEFT] = state;
                break;
            case Canvas.RIGHT:
                keyStates[KEY_RIGHT] = state;
                break;
            case Canvas.DOWN:
                keyStates[KEY_DOWN] = state;
                break;
            case Canvas.FIRE:
                keyStates[KEY_FIRE] = state;
                break;
            case Canvas.KEY_POUND:
                keyStates[KEY_UNDO] = state;
                break;
            case Canvas.KEY_STAR:
                keyStates[KEY_NEXT_ROUTE] = state;
                break;
            case Canvas.KEY_NUM0:
                keyStates[KEY_PAUSE] = state;
                break;
            case Canvas.KEY_NUM1:
                keyStates[KEY_UP] = state;
                keyStates[KEY_LEFT] = state;
                break;
            case Canvas.KEY_NUM2:
                keyStates[KEY_UP] = state;
                break;
            case Canvas.KEY_NUM3:
                keyStates[KEY_UP] = state;
                keyStates[KEY_RIGHT] = state;
                break;
            case Canvas.KEY_NUM4:
                keyStates[KEY_LEFT] = state;
                break;
            case Canvas.KEY_NUM5:
                keyStates[KEY_FIRE] = state;
                break;
            case Canvas.KEY_NUM6:
                keyStates[KEY_RIGHT] = state;
                break;
            case Canvas.KEY_NUM7:
                keyStates[KEY_DOWN] = state;
                keyStates[KEY_LEFT] = state;
                break;
            case Canvas.KEY_NUM8:
                keyStates[KEY_DOWN] = state;
                break;
            case Canvas.KEY_NUM9:
                keyStates[KEY_DOWN] = state;
                keyStates[KEY_RIGHT] = state;
                break;
            default:
                break;
        }
    }

    /**
     * Routes a logical key to the current screen's handler; screen 0 ignores keys.
     */
    public void handleKey(int key) {
        switch (screenState) {
            case 1:
                handleBoardKey(key);
                break;
            case 2:
                handleScoreKey(key);
                break;
            case 3:
                handleMenuKey(key);
                break;
            case 4:
                handleOptionsKey(key);
                break;
            case 5:
                handleSplashKey(key);
                break;
            case 6:
                handleHelpKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Returns to the main menu from any other screen, saving the game first when leaving the board
     * with hasSave set; on the main menu it exits through start.exit. Board callers set hasSave
     * beforehand: true from the pause menu's Exit, false after time-up, game completion or name
     * entry.
     */
    private void goBack() {
        if (screenState != 3) {
            if (screenState == 1
                    && hasSave) {
                saveProgress();
            }
            setScreen(3);
        } else {
            start.exit();
        }
    }

    /**
     * Builds the table texts once on entry: scores zero-padded to seven digits and levels to two,
     * so 450 on level 3 shows as 0000450 and 03.
     */
    private void initScoreScreen() {
        addCommand(backCommand);
        textBuffer = new StringBuffer(15);
        slotLabels = new StringBuffer[HIGH_SCORE_COUNT];
        slotScores = new StringBuffer[HIGH_SCORE_COUNT];
        slotLevels = new StringBuffer[HIGH_SCORE_COUNT];
        for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
            slotLabels[i] = new StringBuffer(NAME_LENGTH);
            slotLabels[i].append(playerNames[i]);

            slotScores[i] = new StringBuffer(7);
            padNumber(slotScores[i], highScores[i], 7);

            slotLevels[i] = new StringBuffer(LEVEL_DIGITS);
            padNumber(slotLevels[i], scoreLevels[i], LEVEL_DIGITS);
        }
        board.centerIn(screenWidth, screenHeight);
    }

    /**
     * Redraws the whole table on every frame: title, headings, then eight rows, each one line
     * height minus one pixel lower.
     */
    private void paintScores(Graphics g) {
        int y;
        g.setColor(COLOR_WHITE);
        g.fillRect(0, 0, screenWidth, screenHeight);

        board.dirty = true;
        board.paintBorder(g);

        y = 8;
        largeFont.setHighlightColor(16711680);
        largeFont.drawText(g, messages[MSG_TITLE], screenWidth >> 1, y, (byte) 1);
        y += largeFont.getLineHeight() - 1;
        largeFont.setHighlightColor(16711680);
        largeFont.drawText(g, messages[MSG_HIGH_SCORES], screenWidth >> 1, y, (byte) 1);
        y += largeFont.getLineHeight() + 1;

        largeFont.setHighlightColor(192);
        largeFont.drawText(g, messages[MSG_NAME], COL_NAME_HEADER_X, y, (byte) 1);
        largeFont.drawText(g, messages[MSG_SCORE], COL_SCORE_HEADER_X, y, (byte) 1);
        largeFont.drawText(g, messages[MSG_LEVEL], COL_LEVEL_HEADER_X, y, (byte) 1);

        largeFont.setHighlightColor(32768);
        y += largeFont.getLineHeight() - 1;
        for (int i = 0; i < HIGH_SCORE_COUNT; i++) {
            largeFont.drawText(g, slotLabels[i], COL_NAME_X, y, (byte) 1);
            largeFont.drawText(g, slotScores[i], COL_SCORE_X, y, (byte) 1);
            largeFont.drawText(g, slotLevels[i], COL_LEVEL_X, y, (byte) 1);
            y += largeFont.getLineHeight() - 1;
        }
    }

    /**
     * Only Back does anything on the high score screen.
     */
    private void handleScoreKey(int k) {
        if (k == KEY_BACK) {
            goBack();
        }
    }

    /**
     * Picks six new digits, each in 0 to 9 because the unsigned shift makes nextInt non-negative
     * before the remainder, and builds a six-row menu.
     */
    private void initMenu() {
        addCommand(selectCommand);
        menuDirty = true;
        random = new Random(System.currentTimeMillis());
        for (int i = 0; i < randomDigits.length; i++) {
            randomDigits[i] = (random.nextInt() >>> 1) % 10;
        }
        menu = new ListMenu(largeFont, 6, screenWidth, screenHeight);
        buildMenu();
    }

    /**
     * Fills the menu with the current language's texts; Continue is enabled only when a saved game
     * exists.
     */
    private void buildMenu() {
        menu.setTitle(messages[MSG_TITLE]);
        menu.setItem(MENU_NEW_GAME, messages[MSG_NEW_GAME], false);
        menu.setItem(MENU_CONTINUE, messages[MSG_CONTINUE], false);
        menu.setItem(MENU_HIGH_SCORES, messages[MSG_HIGH_SCORES], false);
        menu.setItem(MENU_HELP, messages[MSG_HELP], false);
        menu.setItem(MENU_OPTIONS, messages[MSG_OPTIONS], false);
        menu.setItem(MENU_EXIT, messages[MSG_EXIT], false);
        menu.setItemEnabled(MENU_CONTINUE, hasSave);
        menu.layout();
    }

    /**
     * The background, logo and digits are drawn only when menuDirty is set; after that comes
     * either the press-key prompt or the menu.
     */
    private void paintMenu(Graphics g) {
        int i;
        if (menuDirty) {
            g.setColor(COLOR_WHITE);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(logoImage, 5, LOGO_Y, Graphics.TOP | Graphics.LEFT);
            for (i = 0; i < digitPositions.length; i++) {
                digitSprites.drawFrame(g, randomDigits[i], digitPositions[i][0], digitPositions[i][1]);
            }

            menuDirty = false;
        }
        if (!introDone) {
            smallFont.drawText(g, messages[MSG_PRESS_KEY], CENTER_X, PROMPT_Y, (byte) 1);
        } else {
            menu.paintMenu(g);
        }
    }

    /**
     * The first key only ends the prompt and forces a full redraw, shown before the handler
     * returns. After that, up, down and fire click and then move or activate; other keys, Back
     * included, do nothing here, so leaving the game goes through the Exit item.
     */
    private void handleMenuKey(int k) {
        if (!introDone) {
            introDone = true;
            menu.dirty = true;
            needsClear = true;
            menuDirty = true;
            repaint();
            serviceRepaints();
        } else {
            switch (k) {
                case KEY_UP:
                case KEY_DOWN:
                case KEY_FIRE:
                    playMusic(SOUND_CLICK);
                    break;
                default:
                    break;
            }
            switch (k) {
                case KEY_UP:
                    menu.selectPrevious();
                    break;
                case KEY_DOWN:
                    menu.selectNext();
                    break;
                case KEY_FIRE:
                    activateMenuItem();
                    break;
                default:
                    break;
            }
        }
    }

    private void activateMenuItem() {
        // Exit reaches goBack with screenState 3, so the application exits.
        int chosen = menu.getSelectedIndex();
        switch (chosen) {
            case MENU_NEW_GAME:
            case MENU_CONTINUE:
                setScreen(1);
                break;
            case MENU_HIGH_SCORES:
                setScreen(2);
                break;
            case MENU_HELP:
                setScreen(6);
                break;
            case MENU_OPTIONS:
                setScreen(4);
                break;
            case MENU_EXIT:
                goBack();
                break;
            default:
                break;
        }
        // startGame must run after setScreen(1), because initGameScreen creates the cells, ticker
        // and timer bar that starting or restoring a level uses.
        if (chosen == MENU_NEW_GAME) {
            startGame(false);
        } else if (chosen == MENU_CONTINUE) {
            startGame(true);
        }
    }

    /**
     * Builds a four-row options menu in which each row shows its current value.
     */
    private void initOptions() {
        addCommand(selectCommand);
        textBuffer = new StringBuffer(20);
        menu = new ListMenu(largeFont, 4, screenWidth, screenHeight);
        buildOptions();
    }

    /**
     * Each row is the setting's label followed by its value text; for example difficulty 1 appends
     * messages[MSG_EASY + 1], the normal text. The last row uses the exit text as Back.
     */
    private void buildOptions() {
        menu.setTitle(messages[MSG_OPTIONS]);

        textBuffer.setLength(0);
        textBuffer.append(messages[MSG_DIFFICULTY]);
        textBuffer.append(messages[MSG_EASY + difficulty]);
        menu.setItem(OPTION_DIFFICULTY, textBuffer, false);

        textBuffer.setLength(0);
        textBuffer.append(messages[MSG_SOUND]);
        if (musicOn) {
            textBuffer.append(messages[MSG_ON]);
        } else {
            textBuffer.append(messages[MSG_OFF]);
        }
        menu.setItem(OPTION_SOUND, textBuffer, false);

        textBuffer.setLength(0);
        textBuffer.append(messages[MSG_LANGUAGE]);
        textBuffer.append(messages[MSG_ENGLISH + localeIndex]);
        menu.setItem(OPTION_LANGUAGE, textBuffer, false);

        menu.setItem(OPTION_BACK, messages[MSG_EXIT], false);
        menu.layout();
    }

    private void paintOptions(Graphics g) {
        menu.paintMenu(g);
    }

    /**
     * Up and down move between rows. Any other key acts on the selected row: sound toggles on
     * left, right or fire; difficulty and language step forward on right or fire and back on left,
     * wrapping at the ends; fire on Back returns to the menu. A change rebuilds the rows and
     * clicks. Settings stay in fields until saveRecord next writes them.
     */
    private void handleOptionsKey(int k) {
        switch (k) {
            case KEY_UP:
            case KEY_DOWN:
                playMusic(SOUND_CLICK);
                break;
            default:
                break;
        }
        switch (k) {
            case KEY_UP:
                menu.selectPrevious();
                break;
            case KEY_DOWN:
                menu.selectNext();
                break;
            default:
                int dirty;
                // Any key other than up or down also clears the screen on the next paint.
                needsClear = true;
                dirty = 1;
                switch (menu.getSelectedIndex()) {
                    case OPTION_SOUND:
                        if (k == KEY_LEFT
                                || k == KEY_RIGHT
                                || k == KEY_FIRE) {
                            musicOn = !musicOn;
                        } else {
                            dirty = 0;
                        }
                        break;
                    case OPTION_DIFFICULTY:
                        if (k == KEY_RIGHT
                                || k == KEY_FIRE) {
                            if (difficulty < 2) {
                                difficulty++;
                            } else {
                                difficulty = 0;
                            }
                        } else if (k == KEY_LEFT) {
                            if (difficulty > 0) {
                                difficulty--;
                            } else {
                                difficulty = 2;
                            }
                        } else {
                            dirty = 0;
                        }
                        break;
                    case OPTION_LANGUAGE:
                        if (k == KEY_RIGHT
                                || k == KEY_FIRE) {
                            if (localeIndex < 3) {
                                localeIndex++;
                            } else {
                                localeIndex = 0;
                            }
                            // The new language loads at once so that the rebuilt rows use it.
                            loadMessages(localeIndex);
                        } else if (k == KEY_LEFT) {
                            if (localeIndex > 0) {
                                localeIndex--;
                            } else {
                                localeIndex = 3;
                            }
                            loadMessages(localeIndex);
                        } else {
                            dirty = 0;
                        }
                        break;
                    case OPTION_BACK:
                        if (k == KEY_FIRE) {
                            goBack();
                            dirty = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (dirty != 0) {
                    buildOptions();
                    // Right after music is switched off this click is silent, because playMusic
                    // returns at once.
                    playMusic(SOUND_CLICK);
                }
                break;
        }
    }

    /**
     * Marks the splash start for the timer in paintSplash.
     */
    private void startClock() {
        startMillis = System.currentTimeMillis();
    }

    /**
     * Shows the splash image and credit line until SPLASH_MS has passed, then switches to the main
     * menu from inside paint.
     */
    private void paintSplash(Graphics g) {
        if (System.currentTimeMillis() - startMillis < SPLASH_MS) {
            g.setColor(COLOR_WHITE);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(splashImage, screenWidth >> 1,
                    screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            smallFont.drawText(g, POWERED_BY,
                    screenWidth >> 1, screenHeight - 10,
                    (byte) 1);
        } else {
            setScreen(3);
        }
    }

    /**
     * Any key skips the rest of the splash.
     */
    private void handleSplashKey(int k) {
        setScreen(3);
    }

    /**
     * Opens help on the first page with the frame centred on the screen.
     */
    private void initHelp() {
        addCommand(backCommand);
        textBuffer = new StringBuffer(messages[MSG_HELP_TEXT].length() + 10);
        board.centerIn(screenWidth, screenHeight);
        pageIndex = 0;
        pageDirty = true;
    }

    /**
     * Draws the page only when it changed. Links read << page n for the previous page and page n
     * >> for the next, in one-based numbers: on pageIndex 2 they show page 2 and page 4. Pages 5
     * and 6 add sprite pictures.
     */
    private void paintHelp(Graphics g) {
        if (!pageDirty) {
            return;
        }
        g.setColor(COLOR_WHITE);
        g.fillRect(0, 0, screenWidth, screenHeight);
        board.dirty = true;
        board.paintBorder(g);

        largeFont.setHighlightColor(16711680);
        largeFont.drawText(g, messages[MSG_HELP_TITLE + pageIndex],
                screenWidth >> 1, 9, (byte) 1);

        smallFont.drawText(g, messages[MSG_HELP_TEXT + pageIndex], 8, 22, (byte) 0);

        if (pageIndex > 0) {
            textBuffer.setLength(0);
            textBuffer.append('<');
            textBuffer.append('<');
            textBuffer.append(' ');
            textBuffer.append(messages[MSG_PAGE]);
            textBuffer.append(pageIndex);

            smallFont.drawText(g, textBuffer, board.offsetX + BorderFrame.tileSize + 4,
                    (board.offsetY + board.height) - smallFont.getLineHeight() - BorderFrame.tileSize - 1, (byte) 0);
        }

        if (pageIndex < pageCount - 1) {
            textBuffer.setLength(0);
            textBuffer.append(messages[MSG_PAGE]);
            textBuffer.append(pageIndex + 2);
            textBuffer.append(' ');
            textBuffer.append('>');
            textBuffer.append('>');

            smallFont.drawText(g, textBuffer, (board.offsetX + board.width) - smallFont.measure(textBuffer) - BorderFrame.tileSize - 4, (board.offsetY + board.height) - smallFont.getLineHeight() - BorderFrame.tileSize - 1, (byte) 0);
        }

        switch (pageIndex) {
            case 5:
                digitSprites.drawFrame(g, 11, 9, 65);
                break;
            case 6:
                digitSprites.drawFrame(g, 12, 9, 25);
                digitSprites.drawFrame(g, 10, 9, 71);
                break;
            default:
                break;
        }

        pageDirty = false;
    }

    /**
     * Left and right turn pages within 0 to 7 and click only when the page really changes; Back
     * returns to the menu.
     */
    private void handleHelpKey(int k) {
        switch (k) {
            case KEY_RIGHT:
                if (pageIndex < pageCount - 1) {
                    playMusic(SOUND_CLICK);
                    pageIndex++;
                    pageDirty = true;
                }
                break;
            case KEY_LEFT:
                if (pageIndex > 0) {
                    playMusic(SOUND_CLICK);
                    pageIndex--;
                    pageDirty = true;
                }
                break;
            case KEY_BACK:
                goBack();
                break;
            default:
                break;
        }
    }

    /**
     * Reads every asset from the single resource /data in a fixed order: three fonts, four sprite
     * sheets, the border tiles, three strip images, then the splash, flag, logo and title images.
     * The order must match the resource. initGame runs even if reading failed.
     */
    private void loadAssets() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/data"));

            smallFont = new TextRenderer(in, false);
            largeFont = new TextRenderer(in, true);
            tickerFont = new TextRenderer(in, false);

            bigSprites = new SpriteSheet(in);
            digitSprites = new SpriteSheet(in);
            overlaySprites = new SpriteSheet(in);
            cellSprites = new SpriteSheet(in);

            BorderFrame.tiles = new SpriteSheet(in);
            // BorderFrame keeps its tiles and tile size statically, so every frame shares them;
            // the size is the width of frame 0.
            BorderFrame.tileSize = BorderFrame.tiles.getFrameWidth(0);
            board = new BorderFrame();

            stripImages = new Image[STRIP_IMAGE_COUNT];
            for (int i = 0; i < STRIP_IMAGE_COUNT; i++) {
                stripImages[i] = readImage(in);
            }
            splashImage = readImage(in);
            flagImage = readImage(in);
            logoImage = readImage(in);
            titleImage = readImage(in);

            in.close();
        } catch (IOException ignored) {
        }

        initGame();
    }

    /**
     * Prepares the board screen but starts no level; startGame does that afterwards. Cell size
     * comes from bigSprites frame 0, so with 14-pixel frames the board is 112 pixels and the
     * ticker centre is 63, 56.
     */
    private void initGameScreen() {
        addCommand(selectCommand);
        addCommand(pauseCommand);
        random = new Random();
        textBuffer = new StringBuffer(15);
        pieceCounts = new int[10];
        cellWidth = bigSprites.getFrameWidth(0);
        cellHeight = bigSprites.getFrameHeight(0);
        boardWidth = cellWidth * BOARD_SIZE;
        boardHeight = cellHeight * BOARD_SIZE;
        textX = (boardWidth >> 1) + BOARD_X;
        textY = (boardHeight >> 1) + BOARD_Y;
        pieceSelected = false;
        buildCells();
        savedPath = new IntList(32);
        pathPieces = new IntList(10);
        pathCells = new IntList(24);
        searchPath = new IntList(24);
        candidatePaths = new IntList[MAX_PATHS];
        for (int i = 0; i < MAX_PATHS; i++) {
            candidatePaths[i] = new IntList(24);
        }
        // Timer bar drawn with the flag image, 122 by 3 pixels, starting with no time.
        timerBar = new ProgressBar(flagImage, 0L, 122, 3);
        textBuffer.setLength(0);
        ticker = new Tooltip(tickerFont, textBuffer, LEVEL_INTRO_MS, textX, textY);
        pauseMenu = new ListMenu(largeFont, 2, screenWidth, screenHeight);
        pauseMenu.setTitle(messages[MSG_PAUSED]);
        pauseMenu.setItem(0, messages[MSG_CONTINUE], false);
        pauseMenu.setItem(1, messages[MSG_EXIT], false);
        pauseMenu.layout();
        // Every strip image and every cell start dirty so that the first frame draws the whole
        // board.
        dirtyImages = new boolean[STRIP_IMAGE_COUNT];
        for (int i = 0; i < STRIP_IMAGE_COUNT; i++) {
            dirtyImages[i] = true;
        }
        markDirty(DIRTY_ALL);
        initials = new char[INITIALS_LENGTH];
    }

    /**
     * Redraws the board partially. A cell is painted only while its dirty flag is set, and the
     * flag is cleared once painted, so anything that changes a cell must flag it through
     * markDirty. Cells are indexed [row][column]. The strip images, HUD and timer bar use their
     * own flags.
     */
    private void paintBoard(Graphics g) {
        int y, x;
        // Cells are drawn in board coordinates; the translation is undone after the grid.
        g.translate(BOARD_X, BOARD_Y);
        y = 0;
        for (int r = 0; r < BOARD_SIZE; r++) {
            x = 0;
            for (int c = 0; c < BOARD_SIZE; c++) {
                Layout cell = cells[r][c];
                if (cell.dirty) {
                    // 13 marks an empty cell
                    if (cell.piece != 13) {
                        // Overlay 0 means no path overlay, so the piece frame is drawn directly.
                        // Otherwise frame 13 is the base, then the overlay frame, then
                        // the piece from digitSprites on top.
                        if (cell.overlay == 0) {
                            bigSprites.drawFrame(g, cell.piece, x, y);
                        } else {
                            bigSprites.drawFrame(g, 13, x, y);
                            overlaySprites.drawFrame(g, cell.overlayFrame, x, y);
                            digitSprites.drawFrame(g, cell.piece, x, y);
                        }
                    } else {
                        // An empty cell shows its part of the level picture: the clip limits
                        // drawing to the cell while the image is placed at the board origin, so
                        // the parts line up.
                        g.setClip(x, y, cellWidth, cellHeight);
                        g.drawImage(tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        // Only overlay 2, a route segment crossing an empty cell, is drawn over
                        // the picture.
                        if (cell.overlay == 2) {
                            overlaySprites.drawFrame(g, cell.overlayFrame, x, y);
                        }
                    }
                    cell.dirty = false;
                }
                x += cellWidth;
            }
            y += cellHeight;
        }
        g.translate(-BOARD_X, -BOARD_Y);
        // The narrow empty-cell clip is reset before anything else is drawn.
        g.setClip(0, 0, screenWidth, screenHeight);

        timerBar.draw(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Strip images come after the cells because the cursor sprite can reach over them.
        if (dirtyImages[0]) {
            g.drawImage(stripImages[0],
                    imagePositions[0][0],
                    imagePositions[0][1],
                    Graphics.TOP | Graphics.LEFT);
            dirtyImages[0] = false;
        }
        if (dirtyImages[1]) {
            g.drawImage(stripImages[1],
                    imagePositions[1][0],
                    imagePositions[1][1],
                    Graphics.TOP | Graphics.LEFT);
            dirtyImages[1] = false;
        }
        if (dirtyImages[2]) {
            g.drawImage(stripImages[2],
                    imagePositions[2][0],
                    imagePositions[2][1],
                    Graphics.TOP | Graphics.LEFT);
            dirtyImages[2] = false;
        }
        // Score and level text, redrawn only when flagged.
        if (dirtyHud) {
            textBuffer.setLength(0);
            textBuffer.append(score);
            textBuffer.append(messages[MSG_POINTS]);
            smallFont.drawText(g, textBuffer, SCORE_TEXT_X, SCORE_TEXT_Y,
                    (byte) 1);
            textBuffer.setLength(0);
            textBuffer.append(messages[MSG_LEVEL]);
            textBuffer.append(level);
            smallFont.drawText(g, textBuffer,
                    LEVEL_TEXT_X, LEVEL_TEXT_Y,
                    (byte) 1);
            dirtyHud = false;
        }

        switch (gameState) {
            case STATE_PLAYING:
                // While a chain is open, the selection marker sits on its last piece and, once it
                // has two pieces, a second marker sits on its first piece.
                if (pieceSelected) {
                    cellSprites.drawFrame(g, 1, selectedX + BOARD_X, selectedY + BOARD_Y);
                    if (pathPieces.getCount() > 1) {
                        int first = pathPieces.get(0);
                        int mx = cells[cellRow(first)][cellCol(first)].x + BOARD_X;
                        int my = cells[cellRow(first)][cellCol(first)].y + BOARD_Y;
                        cellSprites.drawFrame(g, 2, mx, my);
                    }
                }
                // The cursor is drawn on every frame, offset half a cell right and down, which is
                // why markDirty clears a two-by-two block around it.
                cellSprites.drawFrame(g, 0, cursorX + (cellWidth >> 1) + BOARD_X,
                        cursorY + (cellHeight >> 1) + BOARD_Y);
                if (hintShown) {
                    stepPath();
                }

                // When time runs out, a qualifying score goes straight to name entry; otherwise
                // the time-up ticker is shown.
                if (timerBar.isFinished()) {
                    if (insertScore(score, level, null, false)) {
                        resetInitials();
                        gameState = STATE_ENTER_NAME;
                        playMusic(SOUND_HIGH_SCORE);
                        break;
                    }
                    textBuffer.setLength(0);
                    textBuffer.append(messages[MSG_TIME_UP]);
                    ticker.setText(textBuffer, tickerFont, textX, textY);
                    ticker.setDuration(TIME_UP_MS);
                    gameState = STATE_TIME_UP;
                    markDirty(DIRTY_TICKER);
                    playMusic(SOUND_TIME_UP);
                }
                break;
            case STATE_INTRO:
                ticker.paint(g);
                // After the intro ticker expires, Go shows for GO_MS and the whole board is
                // flagged so the intro text gets painted over.
                if (ticker.isExpired()) {
                    textBuffer.setLength(0);
                    textBuffer.append(messages[MSG_GO]);
                    ticker.setText(textBuffer, tickerFont, textX, textY);
                    ticker.setDuration(GO_MS);
                    markDirty(DIRTY_ALL);
                    gameState = STATE_GO;
                }
                break;
            case STATE_GO:
                ticker.paint(g);
                // Play starts when Go expires: the timer runs and pausing is possible again.
                if (ticker.isExpired()) {
                    gameState = STATE_PLAYING;
                    addCommand(pauseCommand);
                    markDirty(DIRTY_ALL);
                    timerBar.resume();
                }
                break;
            case STATE_LEVEL_DONE:
                // After SUMMARY_MS the bonus count starts by itself; fire starts it sooner.
                if (endMillis + SUMMARY_MS < System.currentTimeMillis()) {
                    gameState = STATE_BONUS;
                }
                smallFont.drawText(g, messages[MSG_NEXT],
                        BOARD_X + boardWidth - smallFont.measure(messages[MSG_NEXT]),
                        BOARD_Y + boardHeight - smallFont.getLineHeight(),
                        (byte) 0);
                break;
            case STATE_BONUS:
                paintLevelEnd(g);
                // Each frame adds one step of bonus and takes one unit off the timer. Because
                // bonusTotal is remaining times the step, the count reaches the total as the bar
                // empties: 20 units on easy give 300 points in 20 frames of 15.
                if (bonusCounter < bonusTotal) {
                    bonusCounter += BONUS_PER_SECOND * (1 + difficulty);
                    timerBar.remaining--;
                    markDirty(DIRTY_TIMER);
                }
                break;
            case STATE_PAUSED:
                pauseMenu.paintMenu(g);
                break;
            case STATE_TIME_UP:
                ticker.paint(g);
                // When the time-up ticker expires the saved game is dropped and the menu returns.
                if (ticker.isExpired()) {
                    hasSave = false;
                    goBack();
                }
                break;
            case STATE_ENTER_NAME:
                paintInitials(g);
                break;
            case STATE_GAME_COMPLETE:
                paintEnd(g);
                break;
            default:
                break;
        }
    }

    /**
     * Handles board keys by game state; intro, go and any state without a case ignore keys.
     */
    private void handleBoardKey(int k) {
        switch (gameState) {
            case STATE_PLAYING:
                // The cells under the cursor are flagged before it moves so its old position is
                // repainted; the sprite is drawn again at the new one on every frame.
                markDirty(DIRTY_CURSOR);
                switch (k) {
                    case KEY_UP:
                        if (cursorY > 0) {
                            cursorY -= cellHeight;
                        }
                        break;
                    case KEY_DOWN:
                        if (cursorY < boardHeight - cellHeight) {
                            cursorY += cellHeight;
                        }
                        break;
                    case KEY_LEFT:
                        if (cursorX > 0) {
                            cursorX -= cellWidth;
                        }
                        break;
                    case KEY_RIGHT:
                        if (cursorX < boardWidth - cellWidth) {
                            cursorX += cellWidth;
                        }
                        break;
                    case KEY_FIRE:
                        selectCell();
                        break;
                    case KEY_BACK:
                    case KEY_PAUSE:
                        pauseGame();
                        break;
                    // Star cycles through the routes found for the last link, wrapping: with three
                    // routes the index goes 0, 1, 2, 0. The new route is drawn in full at once
                    // instead of animated.
                    case KEY_NEXT_ROUTE:
                        if (pathCount > 1) {
                            pathIndex++;
                            if (pathIndex == pathCount) {
                                pathIndex = 0;
                            }
                            // The old route's cells are flagged before applyPath replaces them.
                            markDirty(DIRTY_PATH);
                            applyPath(pathIndex);
                            rebuildPath();
                        }
                        break;
                    case KEY_UNDO:
                        undoMove();
                        break;
                    default:
                        break;
                }
                break;
            case STATE_LEVEL_DONE:
                if (k == KEY_FIRE) {
                    gameState = STATE_BONUS;
                }
                break;
            case STATE_BONUS:
                // During the count, fire or back jumps to the end and empties the bar; once
                // counted, fire banks the bonus and moves on to the next level.
                if (bonusCounter < bonusTotal) {
                    if (k == KEY_FIRE || k == KEY_BACK) {
                        bonusCounter = bonusTotal;
                        timerBar.remaining = 0;
                    }
                } else {
                    if (k == KEY_FIRE) {
                        score += bonusTotal;
                        nextLevel();
                        markDirty(DIRTY_ALL);
                    }
                }
                break;
            case STATE_PAUSED:
                handlePauseKey(k);
                break;
            case STATE_TIME_UP:
                if (k == KEY_FIRE) {
                    hasSave = false;
                    goBack();
                }
                break;
            case STATE_ENTER_NAME:
                handleInitialsKey(k);
                break;
            case STATE_GAME_COMPLETE:
                if (k == KEY_FIRE) {
                    // On the game complete screen, fire leads to name entry for a qualifying score
                    // and otherwise back to the menu without a save.
                    if (insertScore(score, level, null, false)) {
                        resetInitials();
                        addCommand(selectCommand);
                        gameState = STATE_ENTER_NAME;
                        playMusic(SOUND_HIGH_SCORE);
                    } else {
                        hasSave = false;
                        goBack();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts a new game at level 0 or resumes the saved one, then turns the frame loop back on,
     * which setScreen(1) left off.
     */
    private void startGame(boolean isContinue) {
        if (!isContinue) {
            score = 0;
            level = -1;
            nextLevel();
        } else {
            restoreProgress();
        }
        repaintPending = true;
    }

    /**
     * Continue resumes play; Exit keeps the game as a save by setting hasSave before goBack, which
     * then stores it.
     */
    private void handlePauseKey(int k) {
        switch (k) {
            case KEY_UP:
                pauseMenu.selectPrevious();
                playMusic(SOUND_CLICK);
                break;
            case KEY_DOWN:
                pauseMenu.selectNext();
                playMusic(SOUND_CLICK);
                break;
            case KEY_FIRE:
                if (pauseMenu.getSelectedIndex() == 0) {
                    resumeGame();
                } else {
                    hasSave = true;
                    goBack();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The pause command is removed so it cannot be sent again while the pause menu is up. The
     * level end, time-up, name entry and end screens are left as they are, since Continue resumes
     * play.
     */
    public void pauseGame() {
        if (gameState >= STATE_LEVEL_DONE) {
            return;
        }
        removeCommand(pauseCommand);
        gameState = STATE_PAUSED;
        timerBar.pause();
        pauseMenu.dirty = true;
    }

    /**
     * Always returns to play, restoring the pause command and redrawing everything the pause menu
     * covered.
     */
    public void resumeGame() {
        addCommand(pauseCommand);
        gameState = STATE_PLAYING;
        markDirty(DIRTY_ALL);
        timerBar.resume();
    }

    /**
     * Copies the board and counters into the saved fields and writes the record. Each cell packs
     * piece | previousPiece << 16: a cleared cell that held kind 3 stores 13 | 3 << 16, which is
     * 0x3000D. Nothing is saved in the time-up state.
     */
    private void saveProgress() {
        if (gameState == STATE_TIME_UP) {
            return;
        }
        for (int r = 0; r < BOARD_SIZE; r++) {
            for (int c = 0; c < BOARD_SIZE; c++) {
                savedCells[r][c] = cells[r][c].piece;
                savedCells[r][c] |= cells[r][c].previousPiece << 16;
            }
        }
        hasSave = true;
        savedLevel = level;
        savedScore = score;
        savedMoves = movesUsed;
        savedMovesCount = movesCount;
        savedPathLength = pathLength;
        savedMaxPath = maxPathLength;
        savedTime = timerBar.totalTime;
        savedRemaining = timerBar.remaining;

        savedPath.copyTo(savedStack);
        saveRecord();
    }

    /**
     * Rebuilds a level from the saved fields instead of generating one: cells, counters, timer
     * total and remaining time, and the undo log. It then enters the intro as startLevel does,
     * with the timer paused until Go. Does nothing without a save.
     */
    private void restoreProgress() {
        if (hasSave) {
            for (int r = 0; r < BOARD_SIZE; r++) {
                for (int c = 0; c < BOARD_SIZE; c++) {
                    cells[r][c].dirty = true;
                    cells[r][c].visited = false;
                    // Reverses the packing done in saveProgress: the low 16 bits are the piece and
                    // the next 16 the previous piece.
                    cells[r][c].piece = savedCells[r][c] & 0xffff;
                    cells[r][c].previousPiece = (savedCells[r][c] >> 16) & 0xffff;
                }
            }
            level = savedLevel;
            score = savedScore;
            movesUsed = savedMoves;
            movesCount = savedMovesCount;
            pathLength = savedPathLength;
            maxPathLength = savedMaxPath;

            savedStack.copyTo(savedPath);
            textBuffer.setLength(0);
            textBuffer.append(messages[MSG_LEVEL_PREFIX]);
            textBuffer.append(level);
            ticker.setText(textBuffer, tickerFont, textX, textY);
            ticker.setDuration(LEVEL_INTRO_MS);
            timerBar.reset(savedTime);
            timerBar.remaining = savedRemaining;
            timerBar.pause();
            // The cursor starts on cell (4, 4).
            cursorX = cellWidth * 4;
            cursorY = cellHeight * 4;
            gameState = STATE_INTRO;
            markDirty(DIRTY_TICKER);
            clearMarks();
            loadBoardImage(level);
            playMusic(SOUND_LEVEL_START);
        }
    }

    /**
     * Creates the 8 by 8 grid of Layout cells; the cell size must already be known, which
     * initGameScreen ensures before calling this.
     */
    private void buildCells() {
        cells = new Layout[BOARD_SIZE][];
        for (int r = 0; r < BOARD_SIZE; r++) {
            cells[r] = new Layout[BOARD_SIZE];
            for (int c = 0; c < BOARD_SIZE; c++) {
                cells[r][c] = new Layout();
                // x and y hold the cell's pixel position; paintBoard uses them for the
                // first-piece marker.
                cells[r][c].x = c * cellWidth;
                cells[r][c].y = r * cellHeight;
            }
        }
    }

    /**
     * Acts on the cell under the cursor. An empty cell or a 10 cancels the chain. With no chain, a
     * piece starts one. Otherwise a cell not yet in the chain is linked if its kind matches, the
     * first piece cancels, the last piece commits, and any other chain piece cuts the chain back
     * to it.
     */
    private void selectCell() {
        int c = cursorX / cellWidth;
        int r = cursorY / cellHeight;
        if (cells[r][c].piece == 13
                || cells[r][c].piece == 10) {
            cancelPath();
        } else if (!pieceSelected) {
            selectedX = cursorX;
            selectedY = cursorY;
            pieceSelected = true;
            selectPiece(c, r);
            playMusic(SOUND_SELECT);
        } else {
            int target = encodeCell(c, r, 0);
            // Matching on CELL_MASK finds a chain piece at this cell whatever its other bits hold.
            int index = pathPieces.indexOf(target, CELL_MASK);
            if (index == NOT_FOUND) {
                // 11 and 12 match any tile
                if (cells[r][c].piece != pieceType
                        && cells[r][c].piece != 11
                        && cells[r][c].piece != 12
                        && pieceType != 12
                        && pieceType != 11) {
                    // A kind mismatch drops the chain and leaves the selection marker on this
                    // cell.
                    playMusic(SOUND_ERROR);
                    cancelPath();
                    selectedX = cursorX;
                    selectedY = cursorY;
                } else {
                    // Updates the chain type. A chain of type 11 takes the type of the clicked
                    // piece. Clicking a 12 resets the type to 12, so the next piece may be
                    // anything. A chain of type 12 takes the clicked piece's type. Clicking an 11
                    // on a typed chain leaves the type unchanged. For example, type 3 then a 12
                    // gives 12, then a 5 gives 5. A link that is not found keeps the old type.
                    int chainType = pieceType;
                    if (pieceType == 11) {
                        pieceType = cells[r][c].piece;
                    }
                    if (cells[r][c].piece == 12) {
                        pieceType = 12;
                    }
                    if (pieceType == 12) {
                        pieceType = cells[r][c].piece;
                    }
                    if (searchPaths(selectedX / cellWidth, selectedY / cellHeight, c, r)) {
                        selectedX = cursorX;
                        selectedY = cursorY;
                    } else {
                        playMusic(SOUND_ERROR);
                        pieceType = chainType;
                        // searchPaths has already emptied the candidates; backtracking to the
                        // current last piece searches its link again so its routes can still be
                        // cycled.
                        if (pathPieces.getCount() > 1) {
                            backtrack(pathPieces.getCount() - 1);
                        }
                    }
                    markDirty(DIRTY_PATH);
                }
            } else if (index == 0) {
                cancelPath();
            } else if (index == pathPieces.getCount() - 1) {
                // Clicking the last piece a second time ends the chain.
                commitPath();
                markDirty(DIRTY_HUD | DIRTY_PATH);
            } else {
                markDirty(DIRTY_PATH);
                backtrack(index);
                rebuildPath();
                markDirty(DIRTY_PATH);
                selectedX = cursorX;
                selectedY = cursorY;
            }
        }
    }

    /**
     * Overlay 0 removes every path overlay; cells are not flagged for redraw here.
     */
    private void clearMarks() {
        for (int r = 0; r < BOARD_SIZE; r++) {
            for (int c = 0; c < BOARD_SIZE; c++) {
                cells[r][c].overlay = 0;
            }
        }
    }

    /**
     * Draws one more cell of the path overlay per call. paintBoard calls it once per frame while a
     * chain is shown, which animates the path. The first cell gets an end cap (SEG_END plus its
     * direction, frames 6 to 9). Middle cells get a straight or corner frame from TRANSITIONS. The
     * last cell gets an end cap facing back to the previous cell.
     */
    private void stepPath() {
        int r = 0;
        int c = 0;
        if (stepIndex < pathCells.getCount()) {
            if (stepIndex == 0) {
                int enc = pathCells.get(0);
                int dir = cellDir(enc);
                c = cellCol(enc);
                r = cellRow(enc);
                cells[r][c].overlay = 1;
                cells[r][c].overlayFrame = SEG_END + dir;
            } else if (stepIndex < pathCells.getCount() - 1) {
                int enc = pathCells.get(stepIndex);
                int dir = cellDir(enc);
                int last = cellDir(pathCells.get(stepIndex - 1));
                boolean done = false;
                for (int i = 0; i < TRANSITIONS.length && !done; i++) {
                    if (last == TRANSITIONS[i][0] && dir == TRANSITIONS[i][1]) {
                        c = cellCol(enc);
                        r = cellRow(enc);
                        // Chain pieces (bit 21 set) get overlay 1, over their tile. Plain
                        // path cells are empty and get overlay 2, over the background picture.
                        // Turns that reverse direction have no entry, because the search never
                        // steps back into a visited cell.
                        if (cellIsPiece(enc)) {
                            cells[r][c].overlay = 1;
                        } else {
                            cells[r][c].overlay = 2;
                        }
                        cells[r][c].overlayFrame = TRANSITIONS[i][2];
                        done = true;
                    }
                }
            } else {
                // The end cap faces back along the route: if the previous cell stepped right,
                // OPPOSITE gives left and the frame is SEG_END + 2, which is 8.
                int last = pathCells.get(pathCells.getCount() - 2);
                int dir = OPPOSITE[cellDir(last)];
                int enc = pathCells.get(pathCells.getCount() - 1);
                c = cellCol(enc);
                r = cellRow(enc);
                cells[r][c].overlay = 1;
                cells[r][c].overlayFrame = SEG_END + dir;
                // A sound marks the animation reaching the last cell.
                playMusic(SOUND_SELECT);
            }
            // Flagging the cell makes paintBoard draw its new overlay frame.
            cells[r][c].dirty = true;
            stepIndex++;
        }
    }

    /**
     * Redraws the whole route at once by stepping through every cell now; used when the route
     * changes.
     */
    private void rebuildPath() {
        stepIndex = 0;
        clearMarks();
        while (stepIndex < pathCells.getCount()) {
            stepPath();
        }
    }

    /**
     * Sets the redraw flags for each group selected in mask.
     */
    private void markDirty(int mask) {
        int h, v;
        if ((mask & DIRTY_CELLS) == DIRTY_CELLS) {
            for (int r = 0; r < BOARD_SIZE; r++) {
                for (int c = 0; c < BOARD_SIZE; c++) {
                    cells[r][c].dirty = true;
                }
            }
        }
        if ((mask & DIRTY_PATH) == DIRTY_PATH) {
            for (int i = 0; i < pathCells.getCount(); i++) {
                int enc = pathCells.get(i);
                cells[cellRow(enc)][cellCol(enc)].dirty = true;
            }
        }
        if ((mask & DIRTY_FRAME) == DIRTY_FRAME) {
            for (int i = 0; i < STRIP_IMAGE_COUNT; i++) {
                dirtyImages[i] = true;
            }
            dirtyHud = true;
            timerBar.dirty = true;
        }
        if ((mask & DIRTY_CURSOR) == DIRTY_CURSOR) {
            h = cursorX / cellWidth;
            v = cursorY / cellHeight;
            for (int i = 0; i < DIRS.length; i++) {
                int r = v + DIRS[i][1];
                int c = h + DIRS[i][0];
                if (r >= 0 && r < BOARD_SIZE
                        && c >= 0 && c < BOARD_SIZE) {
                    cells[r][c].dirty = true;
                }
            }
            // Near the right or bottom edge the cursor sprite spills onto the strip image there,
            // so that image and the timer bar or HUD drawn beside it are flagged. With 14-pixel
            // cells in the last column, 98 + 7 + 14 = 119 exceeds 112.
            if (cursorX + (cellWidth >> 1) + CURSOR_MARGIN_X > boardWidth) {
                dirtyImages[1] = true;
                timerBar.dirty = true;
            }
            if (cursorY + (cellHeight >> 1) + CURSOR_MARGIN_Y > boardHeight) {
                dirtyImages[2] = true;
                dirtyHud = true;
            }
        }
        if ((mask & DIRTY_SELECTION) == DIRTY_SELECTION) {
            cells[selectedY / cellHeight][selectedX / cellWidth].dirty = true;
        }
        if ((mask & DIRTY_HUD) == DIRTY_HUD) {
            dirtyHud = true;
            dirtyImages[2] = true;
        }
        if ((mask & DIRTY_TIMER) == DIRTY_TIMER) {
            timerBar.dirty = true;
        }
        if ((mask & DIRTY_TICKER) == DIRTY_TICKER) {
            ticker.dirty = true;
        }
    }

    /**
     * Undoes the latest committed chain on this level: its cells get back their previous pieces
     * and its entries leave the undo log. It counts as a move, clears any open chain and redraws
     * every cell. With no chain committed on this level it only plays the error sound.
     */
    private void undoMove() {
        if (movesUsed > 0) {
            movesCount++;
            boolean done = false;
            int i = savedPath.getCount() - 1;
            do {
                int enc = savedPath.get(i);
                // savedPath holds chains in commit order, so the latest chain's cells are a run at
                // the end tagged with move movesUsed - 1. The walk stops at the first entry from
                // an earlier move.
                if (cellMove(enc) == movesUsed - 1) {
                    int c = cellCol(enc);
                    int r = cellRow(enc);
                    cells[r][c].piece = cells[r][c].previousPiece;
                    i--;
                } else {
                    done = true;
                }
            } while (!done && i >= 0);
            savedPath.setCount(i + 1);
            movesUsed--;
            cancelPath();
            markDirty(DIRTY_CELLS);
            pieceSelected = false;
        } else {
            playMusic(SOUND_ERROR);
        }
    }

    /**
     * Fills the board for the current level. There are 4 + level kinds, capped at 10, and a random
     * 0 to level wildcards. The other cells are split evenly among the kinds, with the remainder
     * going to the first kinds: level 2 with one wildcard gives 6 kinds sharing 63 cells as 11,
     * 11, 11, 10, 10, 10.
     */
    private void generateLevel() {
        random.setSeed(System.currentTimeMillis());
        int kinds = 4 + level;
        if (kinds > 10) {
            kinds = 10;
        }
        int blocks = (random.nextInt() >>> 1) % (1 + level);

        pathLength = 64;
        for (int i = 0; i < kinds; i++) {
            pieceCounts[i] = (pathLength - blocks) / kinds;
        }

        for (int i = 0; i < (pathLength - blocks) % kinds; i++) {
            pieceCounts[i]++;
        }

        for (int r = 0; r < BOARD_SIZE; r++) {
            for (int c = 0; c < BOARD_SIZE; c++) {
                cells[r][c].piece = 13;
            }
        }
        for (int i = 0; i < blocks; i++) {
            boolean done = false;
            do {
                // Wildcards go on random empty cells: about seven in ten are 11, the rest 12.
                int r = (random.nextInt() >>> 1) % BOARD_SIZE;
                int c = (random.nextInt() >>> 1) % BOARD_SIZE;
                if (cells[r][c].piece == 13) {
                    if ((random.nextInt() >>> 1) % 10 < 7) {
                        cells[r][c].piece = 11;
                    } else {
                        cells[r][c].piece = 12;
                    }
                    done = true;
                }
            } while (!done);
        }
        for (int r = 0; r < BOARD_SIZE; r++) {
            for (int c = 0; c < BOARD_SIZE; c++) {
                // Each remaining cell takes a random kind with quota left; the quotas add up to
                // exactly the number of empty cells, so every cell gets filled and the retry loop
                // ends.
                if (cells[r][c].piece == 13) {
                    boolean done = false;
                    do {
                        int i = (random.nextInt() >>> 1) % kinds;
                        if (pieceCounts[i] > 0) {
                            pieceCounts[i]--;
                            cells[r][c].piece = i;
                            done = true;
                        }
                    } while (!done);
                }
            }
        }

        levelTime = LEVEL_TIMES[difficulty] - (level * LEVEL_TIME_STEP);
        if (levelTime < MIN_LEVEL_TIME) {
            levelTime = MIN_LEVEL_TIME;
        }
    }

    /**
     * Advances to the next of the six levels, or after level 5 ends the game and has the complete
     * screen drawn once.
     */
    private void nextLevel() {
        if (level < 5) {
            level++;
            startLevel(level);
        } else {
            timerBar.pause();
            playMusic(SOUND_GAME_COMPLETE);
            gameState = STATE_GAME_COMPLETE;
            transitionPending = true;
        }
    }

    /**
     * Resets the level counters, loads the picture and builds the board, then shows the level
     * ticker with the timer paused until Go.
     */
    private void startLevel(int lvl) {
        level = lvl;
        movesUsed = 0;
        movesCount = 0;
        maxPathLength = 0;
        loadBoardImage(lvl);
        generateLevel();

        textBuffer.setLength(0);
        textBuffer.append(messages[MSG_LEVEL_PREFIX]);
        textBuffer.append(level);
        ticker.setText(textBuffer, tickerFont, textX, textY);
        ticker.setDuration(LEVEL_INTRO_MS);
        timerBar.reset(levelTime);
        timerBar.pause();
        cursorX = cellWidth * 4;
        cursorY = cellHeight * 4;
        gameState = STATE_INTRO;
        markDirty(DIRTY_TICKER);
        clearMarks();
        playMusic(SOUND_LEVEL_START);
    }

    /**
     * Loads the resource named / plus the level number, /3 for level 3. The old picture is
     * released and collection is requested before loading; on failure tileImage stays null.
     */
    private void loadBoardImage(int num) {
        tileImage = null;
        System.gc();
        try {
            tileImage = Image.createImage("/" + num);
        } catch (IOException ignored) {
        }
    }

    /**
     * Ends a cleared level: pausing is disabled, the bonus is fixed from the time left and the
     * timer stops.
     */
    private void endLevel() {
        removeCommand(pauseCommand);
        gameState = STATE_LEVEL_DONE;
        transitionPending = true;
        endMillis = System.currentTimeMillis();
        bonusTotal = timerBar.remaining
                * (BONUS_PER_SECOND * (1 + difficulty));
        bonusCounter = 0;
        timerBar.pause();
        playMusic(SOUND_LEVEL_COMPLETE);
    }

    /**
     * The board counts as clear when every cell is empty (13) or 10, so wildcards must be used up
     * too.
     */
    private boolean isBoardClear() {
        boolean found = false;
        for (int r = 0; r < BOARD_SIZE && !found; r++) {
            for (int c = 0; c < BOARD_SIZE && !found; c++) {
                if (cells[r][c].piece != 13
                        && cells[r][c].piece != 10) {
                    found = true;
                }
            }
        }
        return !found;
    }

    /**
     * The statistics are drawn once; the bonus line is redrawn on every frame inside its own
     * white-filled box, and the next prompt appears once counting is done. movesUsed is at least 1
     * here, because endLevel is only reached from commitPath after it raises movesUsed.
     */
    private void paintLevelEnd(Graphics g) {
        if (transitionPending) {
            board.setBounds(SUMMARY_X, SUMMARY_Y, SUMMARY_W, SUMMARY_H);
            board.dirty = true;
            board.paintBorder(g);

            textBuffer.setLength(0);
            textBuffer.append(messages[MSG_LEVEL_PREFIX]);
            textBuffer.append(level);
            largeFont.setHighlightColor(16711680);
            largeFont.drawText(g, textBuffer, 64, 7, (byte) 1);
            largeFont.setHighlightColor(32768);
            largeFont.drawText(g, messages[MSG_LEVEL_COMPLETE], 64, 16, (byte) 1);

            smallFont.drawText(g, messages[MSG_STATISTICS], 14, 30, (byte) 0);

            textBuffer.setLength(0);
            textBuffer.append(messages[MSG_AVERAGE_CHAIN]);
            textBuffer.append(pathLength / movesUsed);
            smallFont.drawText(g, textBuffer, 14, 40, (byte) 0);

            textBuffer.setLength(0);
            textBuffer.append(messages[MSG_LONGEST_CHAIN]);
            textBuffer.append(maxPathLength);
            smallFont.drawText(g, textBuffer, 14, 50, (byte) 0);

            textBuffer.setLength(0);
            textBuffer.append(messages[MSG_MOVES]);
            textBuffer.append(movesCount);
            smallFont.drawText(g, textBuffer, 14, 60, (byte) 0);

            textBuffer.setLength(0);
            textBuffer.append(messages[MSG_TIME]);
            textBuffer.append(timerBar.getProgressTime());
            textBuffer.append(messages[MSG_SECONDS]);
            smallFont.drawText(g, textBuffer, 14, 70, (byte) 0);

            transitionPending = false;
        }

        if (bonusCounter == bonusTotal) {
            textBuffer.setLength(0);
            textBuffer.append(messages[MSG_NEXT]);

            smallFont.drawText(g, textBuffer, (119 - smallFont.measure(textBuffer)) - BorderFrame.tileSize, (112 - smallFont.getLineHeight()) - BorderFrame.tileSize, (byte) 0);
        }

        textBuffer.setLength(0);
        textBuffer.append(messages[MSG_BONUS]);
        textBuffer.append(bonusCounter);
        textBuffer.append(messages[MSG_POINTS]);

        g.setColor(COLOR_WHITE);
        g.setClip(11, 84, 104, 15);
        g.fillRect(11, 84, 104, 15);

        largeFont.setHighlightColor(32768);
        largeFont.drawText(g, textBuffer, 64, 86, (byte) 1);
    }

    /**
     * Starts name entry at aaa with the first letter selected and asks for a full draw.
     */
    private void resetInitials() {
        initials = new char[INITIALS_LENGTH];
        for (int i = 0; i < INITIALS_LENGTH; i++) {
            initials[i] = 'a';
        }
        initialIndex = 0;
        transitionPending = true;
    }

    /**
     * Draws the name entry screen only after a change: outer panel, letter box, score, level,
     * prompts, then the three letters 18 pixels apart with a bar under the one being edited.
     */
    private void paintInitials(Graphics g) {
        int x, y;
        if (!transitionPending) {
            return;
        }
        board.setBounds(ENTRY_FRAME_X, ENTRY_FRAME_Y, ENTRY_FRAME_W, ENTRY_FRAME_H);
        board.dirty = true;
        board.paintBorder(g);

        board.setBounds(ENTRY_BOX_X, ENTRY_BOX_Y, ENTRY_BOX_W, ENTRY_BOX_H);
        board.dirty = true;
        board.paintBorder(g);

        y = 6;
        largeFont.setHighlightColor(16711680);
        largeFont.drawText(g, messages[MSG_HIGH_SCORE], screenWidth >> 1, y, (byte) 1);
        y += largeFont.getLineHeight() + 5;

        textBuffer.setLength(0);
        textBuffer.append(score);
        textBuffer.append(messages[MSG_TOTAL_POINTS]);
        largeFont.setHighlightColor(192);
        largeFont.drawText(g, textBuffer, screenWidth >> 1, y, (byte) 1);
        y += largeFont.getLineHeight() - 1;

        textBuffer.setLength(0);
        textBuffer.append(messages[MSG_LEVEL_PREFIX]);
        textBuffer.append(level);
        largeFont.drawText(g, textBuffer, screenWidth >> 1, y, (byte) 1);
        y += largeFont.getLineHeight() + 5;

        textBuffer.setLength(0);
        textBuffer.append(messages[MSG_ENTER_NAME]);
        largeFont.setHighlightColor(32768);
        largeFont.drawText(g, textBuffer, screenWidth >> 1, y, (byte) 1);
        y += largeFont.getLineHeight() - 1;

        textBuffer.setLength(0);
        textBuffer.append(messages[MSG_ENTER_NAME_HINT]);
        largeFont.drawText(g, textBuffer, screenWidth >> 1, y, (byte) 1);

        textBuffer.setLength(0);
        textBuffer.append(messages[MSG_NEXT]);
        smallFont.drawText(g, textBuffer,
                (119 - smallFont.measure(textBuffer)) - BorderFrame.tileSize - 4,
                (112 - smallFont.getLineHeight()) - BorderFrame.tileSize - 1,
                (byte) 0);

        y = ENTRY_BOX_Y + BorderFrame.tileSize + 1;
        x = ENTRY_BOX_X + BorderFrame.tileSize + 11;
        for (int i = 0; i < INITIALS_LENGTH; i++) {
            textBuffer.setLength(0);
            textBuffer.append(initials[i]);
            if (i == initialIndex) {
                g.setColor(0);
                g.setClip(x - 5, y + largeFont.getLineHeight(), 11, 2);
                g.fillRect(x - 5, y + largeFont.getLineHeight(), 11, 2);
                largeFont.setHighlightColor(16711680);
                largeFont.drawText(g, textBuffer, x, y, (byte) 1);
            } else {
                largeFont.setHighlightColor(32768);
                largeFont.drawText(g, textBuffer, x, y, (byte) 1);
            }
            x += 18;
        }

        transitionPending = false;
    }

    /**
     * Up and down change the current letter through largeFont.shiftChar; left and right move
     * between the three letters; fire enters the row into the table and returns to the menu
     * without a save. Every key asks for a redraw.
     */
    private void handleInitialsKey(int k) {
        transitionPending = true;
        switch (k) {
            case KEY_UP:
                initials[initialIndex] = largeFont.shiftChar(
                        initials[initialIndex], 1);
                break;
            case KEY_DOWN:
                initials[initialIndex] = largeFont.shiftChar(
                        initials[initialIndex], -1);
                break;
            case KEY_LEFT:
                if (initialIndex > 0) {
                    initialIndex--;
                    playMusic(SOUND_CLICK);
                }
                break;
            case KEY_RIGHT:
                if (initialIndex < initials.length - 1) {
                    initialIndex++;
                    playMusic(SOUND_CLICK);
                }
                break;
            case KEY_FIRE:
                playMusic(SOUND_CLICK);
                insertScore(score, level, initials, true);
                hasSave = false;
                goBack();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the game complete screen once.
     */
    private void paintEnd(Graphics g) {
        if (!transitionPending) {
            return;
        }
        board.setBounds(7, 0, 112, 112);
        board.dirty = true;
        board.paintBorder(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(titleImage, 44, 46, Graphics.TOP | Graphics.LEFT);
        largeFont.setHighlightColor(16711680);
        largeFont.drawText(g, messages[MSG_CONGRATULATIONS], 64, 8, (byte) 1);
        largeFont.setHighlightColor(32768);
        largeFont.drawText(g, messages[MSG_CONGRATULATIONS + 1], 64, 18, (byte) 1);
        largeFont.drawText(g, messages[MSG_CONGRATULATIONS + 2], 64, 26, (byte) 1);
        largeFont.drawText(g, messages[MSG_CONGRATULATIONS + 3], 64, 34, (byte) 1);

        textBuffer.setLength(0);
        textBuffer.append(messages[MSG_NEXT]);
        smallFont.drawText(g, textBuffer,
                (119 - smallFont.measure(textBuffer)) - BorderFrame.tileSize,
                (112 - smallFont.getLineHeight()) - BorderFrame.tileSize,
                (byte) 0);
        transitionPending = false;
    }

    /**
     * Starts a chain on (c, r): old overlays and visited flags are cleared, the kind to match
     * becomes this piece's, and the first entry is marked as chain piece 0 with the current move
     * number.
     */
    private void selectPiece(int c, int r) {
        clearMarks();
        clearVisited(false);
        stepIndex = 0;
        pathCount = 0;
        pathIndex = 0;
        pathCells.setCount(0);
        pathPieces.setCount(0);
        pieceType = cells[r][c].piece;
        int enc = withMove(withPiece(encodeCell(c, r, 0), 0), movesUsed);
        pathPieces.add(enc);
        hintShown = true;
    }

    /**
     * Finds up to MAX_PATHS routes for the link from the last chain piece to the clicked cell.
     * Cells already on the chain keep their visited flag from applyPath, so canEnter rejects them
     * and a new link can neither cross nor run back along earlier links. linkStart records how
     * long pathCells was before this link, so applyPath can swap candidates in place.
     */
    private boolean searchPaths(int fromC, int fromR, int c, int r) {
        searchStart = System.currentTimeMillis();
        int enc;
        pathCount = 0;
        linkStart = pathCells.getCount();
        searchPath.setCount(0);
        for (int i = 0; i < MAX_PATHS; i++) {
            candidatePaths[i].setCount(0);
        }
        searchStep(fromC, fromR, c, r, 0);
        if (pathCount > 0) {
            // Each found route is tagged: its first cell as the current last piece, its last cell
            // as the new piece with the move number, and every cell with the route's slot. With
            // pieces 0 and 1 already in the chain, a route starts at piece 1 and ends at piece 2.
            for (int i = 0; i < pathCount; i++) {
                enc = withPiece(candidatePaths[i].get(0),
                        pathPieces.getCount() - 1);
                candidatePaths[i].set(enc, 0);

                enc = candidatePaths[i].get(candidatePaths[i].getCount() - 1);
                enc = withPiece(enc, pathPieces.getCount());
                enc = withMove(enc, movesUsed);
                candidatePaths[i].set(enc, candidatePaths[i].getCount() - 1);

                for (int j = 0; j < candidatePaths[i].getCount(); j++) {
                    enc = candidatePaths[i].get(j);
                    enc = withSlot(enc, i);
                    candidatePaths[i].set(enc, j);
                }
            }
            pathIndex = 0;
            // A placeholder for the new piece, which applyPath overwrites with the chosen route's
            // end.
            pathPieces.add(0);
            applyPath(0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts route n in place as the chain's last link. pathCells is cut back to before the link and
     * one entry further, since each route begins on the previous link's end piece. With a first
     * link of four cells, linkStart is 4, pathCells is cut to 3 and the route is appended from
     * there. Visited flags are rebuilt from the whole chain so later searches avoid it.
     */
    private void applyPath(int n) {
        pathCells.setCount(linkStart);
        if (linkStart > 0) {
            // The animation restarts at the shared piece, leaving earlier links as drawn.
            stepIndex = linkStart - 1;
        } else {
            stepIndex = 0;
        }
        if (pathCells.getCount() > 0) {
            pathCells.setCount(pathCells.getCount() - 1);
        }

        int enc = candidatePaths[n].get(candidatePaths[n].getCount() - 1);
        enc = withPiece(enc, pathPieces.getCount());
        enc = withMove(enc, movesUsed);
        pathPieces.set(enc, pathPieces.getCount() - 1);

        pathCells.append(candidatePaths[n]);

        clearVisited(false);
        for (int i = 0; i < pathCells.getCount(); i++) {
            enc = pathCells.get(i);
            pathCells.set(enc, i);
            cells[cellRow(enc)][cellCol(enc)].visited = true;
        }

        markDirty(DIRTY_PATH);
    }

    /**
     * Drops the open chain. The path cells are flagged before pathCells is emptied, so the old
     * overlay gets painted over.
     */
    private void cancelPath() {
        markDirty(DIRTY_SELECTION | DIRTY_PATH);
        clearMarks();
        clearVisited(false);
        pieceSelected = false;
        hintShown = false;
        stepIndex = 0;
        pathCount = 0;
        pathIndex = 0;
        searchPath.setCount(0);
        pathCells.setCount(0);
        pathPieces.setCount(0);
        for (int i = 0; i < MAX_PATHS; i++) {
            candidatePaths[i].setCount(0);
        }
    }

    /**
     * Cuts the chain back so that piece n is its last piece. It then searches the link from piece
     * n-1 to piece n again and reapplies the slot that was in use, so the kept part looks as
     * before and star can still cycle that link.
     */
    private void backtrack(int n) {
        // withPiece on 0 gives only the flag and index bits, so matching on PIECE_MASK finds the
        // cell of chain piece n.
        int enc = withPiece(0, n);
        int pos = pathCells.indexOf(enc, PIECE_MASK);
        enc = pathCells.get(pos);
        int c = cellCol(enc);
        int r = cellRow(enc);

        enc = withPiece(0, n - 1);
        pos = pathCells.indexOf(enc, PIECE_MASK);
        enc = pathCells.get(pos);
        int slot = cellSlot(enc);
        int pc = cellCol(enc);
        int pr = cellRow(enc);

        // Cells after piece n-1 become free again so the new search can use them.
        for (int i = pos + 1; i < pathCells.getCount(); i++) {
            enc = pathCells.get(i);
            cells[cellRow(enc)][cellCol(enc)].visited = false;
        }
        pathCells.setCount(pos + 1);

        // When the search succeeds, searchPaths adds a piece entry back, giving n + 1 pieces.
        pathPieces.setCount(n);

        searchPaths(pc, pr, c, r);
        applyPath(slot);

        pathIndex = slot;

        // The animation resumes at the last cell rather than replaying the whole route.
        stepIndex = pathCells.getCount() - 1;
    }

    /**
     * Ends the chain. With two or more pieces it is logged for undo, counted, scored and its
     * pieces emptied, and the level ends if the board is clear. The chain is dropped either way,
     * so a single piece is just deselected.
     */
    private void commitPath() {
        if (pathPieces.getCount() > 1) {
            // These entries carry the move number from withMove, which undoMove uses to find
            // this chain again.
            savedPath.append(pathPieces);
            movesUsed++;
            movesCount++;
            if (pathPieces.getCount() > maxPathLength) {
                maxPathLength = pathPieces.getCount();
            }
            score += pathPieces.getCount() * pathPieces.getCount()
                    * CHAIN_SCORE * (1 + difficulty);

            for (int i = 0; i < pathPieces.getCount(); i++) {
                int enc = pathPieces.get(i);
                int c = cellCol(enc);
                int r = cellRow(enc);
                // The piece is kept in previousPiece so undoMove can put it back; piece becomes
                // 13, the empty value.
                cells[r][c].previousPiece = cells[r][c].piece;
                cells[r][c].piece = 13;
            }

            if (isBoardClear()) {
                endLevel();
            } else {
                playMusic(SOUND_CLEAR);
            }
        }

        cancelPath();
    }

    /**
     * Depth-first search for routes from (c, r) to the destination through empty, unvisited cells.
     * Each call writes its cell at index depth, overwriting deeper entries from earlier branches,
     * and cuts the branch once it has more than two turns. If the destination is adjacent the
     * route is completed and offered to the candidates; otherwise the cell is marked visited, each
     * enterable neighbour is tried after recording that step's direction, and the mark is removed
     * on return.
     */
    private void searchStep(int c, int r, int destC, int destR, int depth) {
        int enc, dir;
        // once at least one path is known, stop searching after the time limit
        if (searchStart + SEARCH_MS < System.currentTimeMillis()) {
            if (pathCount > 0) {
                return;
            }
        }
        searchPath.setCount(depth);
        searchPath.add(encodeCell(c, r, 0));
        if (!pathValid()) {
            return;
        }
        dir = directionTo(c, r, destC, destR);
        if (dir == DIR_NONE) {
            cells[r][c].visited = true;
            for (int d = 0; d < 4; d++) {
                int tc = c + DIRECTION_DELTAS[d][0];
                int tr = r + DIRECTION_DELTAS[d][1];
                if (canEnter(tc, tr)) {
                    enc = searchPath.get(depth);
                    enc = withDirection(enc, d);
                    searchPath.set(enc, depth);
                    searchStep(tc, tr, destC, destR, depth + 1);
                }
            }
            cells[r][c].visited = false;
        } else {
            enc = searchPath.get(searchPath.getCount() - 1);
            enc = withDirection(enc, dir);
            searchPath.set(enc, searchPath.getCount() - 1);
            enc = encodeCell(destC, destR, 0);
            searchPath.add(enc);
            if (pathValid()) {
                boolean done = false;
                // Candidates stay sorted by length: a route goes before the first longer one or
                // into the first empty slot, pushing the rest down and dropping the sixth. Routes
                // of equal length keep the order they were found in.
                for (int i = 0; i < MAX_PATHS && !done; i++) {
                    if (searchPath.getCount() < candidatePaths[i].getCount()
                            || candidatePaths[i].getCount() == 0) {
                        for (int j = MAX_PATHS - 1; j > i; j--) {
                            candidatePaths[j - 1].copyTo(candidatePaths[j]);
                        }
                        searchPath.copyTo(candidatePaths[i]);
                        done = true;
                    }
                }
                // pathCount counts the routes found, up to MAX_PATHS.
                if (pathCount < MAX_PATHS) {
                    pathCount++;
                }
            }
        }
    }

    /**
     * Sets every cell's visited flag; callers pass false to clear route and search marks.
     */
    private void clearVisited(boolean visited) {
        for (int r = 0; r < BOARD_SIZE; r++) {
            for (int c = 0; c < BOARD_SIZE; c++) {
                cells[r][c].visited = visited;
            }
        }
    }

    /**
     * Only empty cells inside the board that no route or search has claimed can be crossed;
     * pieces, wildcards and 10 cells block routes.
     */
    private boolean canEnter(int c, int r) {
        return c >= 0 && c < BOARD_SIZE
                && r >= 0 && r < BOARD_SIZE
                && cells[r][c].piece == 13
                && !cells[r][c].visited;
    }

    /**
     * Returns the direction that steps from (c, r) onto the destination, or DIR_NONE when it is
     * not a neighbour.
     */
    private int directionTo(int c, int r, int destC, int destR) {
        for (int d = 0; d < 4; d++) {
            int tc = c + DIRECTION_DELTAS[d][0];
            int tr = r + DIRECTION_DELTAS[d][1];
            if (tc == destC && tr == destR) {
                return d;
            }
        }
        return DIR_NONE;
    }

    private boolean pathValid() {
        // a path may turn at most MAX_TURNS times
        int last = cellDir(searchPath.get(0));
        int turns = 0;
        // The last entry is the newly added cell, whose direction is not set yet, so it is left
        // out. Directions right, right, down, down, left make two turns and pass; one more change
        // would fail. The loop stops once turns exceed the limit.
        for (int i = 1; i < searchPath.getCount() - 1 && turns <= MAX_TURNS; i++) {
            int next = cellDir(searchPath.get(i));
            if (last != next) {
                turns++;
            }
            last = next;
        }
        return turns <= MAX_TURNS;
    }

    // bits 28-31 column, 24-27 row, 22-23 direction, 21 chain point flag,
    // 15-20 chain index, 10-14 move number, 5-9 candidate slot
    private int encodeCell(int col, int row, int direction) {
        // Packs a cell: encodeCell(3, 5, 2) gives 3 << 28 | 5 << 24 | 2 << 22, which is
        // 0x35800000.
        return col << 28 | row << 24 | direction << 22;
    }

    /**
     * Replaces bits 22-23 with direction, 0 to 3.
     */
    private int withDirection(int cell, int direction) {
        return cell & ~0xc00000 | direction << 22;
    }

    /**
     * Clears bits 15-21, sets the chain flag, bit 21, and puts index in bits 15-20, so index must
     * stay below 64.
     */
    private int withPiece(int cell, int index) {
        return cell & ~0x3f8000 | 0x200000 | index << 15;
    }

    /**
     * Replaces bits 10-14 with the move number, 0 to 31.
     */
    private int withMove(int cell, int move) {
        return cell & ~0x7c00 | move << 10;
    }

    /**
     * Replaces bits 5-9 with the candidate slot, 0 to 31.
     */
    private int withSlot(int cell, int slot) {
        return cell & ~0x3e0 | slot << 5;
    }

    /**
     * Returns bits 28-31, the column given to encodeCell. Columns are at most 7, so bit 31 stays
     * clear and the arithmetic shift never gives a negative value.
     */
    private int cellCol(int cell) {
        return cell >> 28;
    }

    /**
     * Returns bits 24-27, the row given to encodeCell.
     */
    private int cellRow(int cell) {
        return cell >> 24 & 0xf;
    }

    /**
     * Direction from bits 22-23.
     */
    private int cellDir(int cell) {
        return cell >> 22 & 3;
    }

    /**
     * Bit 21, which withPiece sets on chain pieces.
     */
    private boolean cellIsPiece(int cell) {
        return (cell >> 21 & 1) == 1;
    }

    /**
     * Move number from bits 10-14.
     */
    private int cellMove(int cell) {
        return cell >> 10 & 0x1f;
    }

    /**
     * Candidate slot from bits 5-9.
     */
    private int cellSlot(int cell) {
        return cell >> 5 & 0x1f;
    }

    /**
     * Reads a two-byte length and then that many bytes of image data; the length is a signed
     * short, so an image may be at most 32767 bytes.
     */
    public static Image readImage(DataInputStream in) throws IOException {
        short length = in.readShort();
        byte[] data = new byte[length];
        readFully(in, data, length);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Keeps reading until length bytes are in or the stream ends, since a single read may return
     * fewer bytes.
     */
    public static void readFully(DataInputStream in, byte[] buffer, int length) throws IOException {
        int total = 0;
        int read;
        do {
            read = in.read(buffer, total, buffer.length - total);
            total += read;
        } while (read != -1 && total != length);
    }

    /**
     * Reads a two-byte length, then one byte per character, each widened straight to a char, so
     * only single-byte characters come through.
     */
    public static void readString(DataInputStream in, StringBuffer buffer) throws IOException {
        buffer.setLength(0);
        short length = in.readShort();
        buffer.ensureCapacity(length);
        for (int i = 0; i < length; i++) {
            buffer.append((char) in.read());
        }
    }

    /**
     * Left-pads value with zeros to width: 450 at width 7 gives 0000450, while a longer number is
     * kept whole.
     */
    public static void padNumber(StringBuffer destination, int value, int width) {
        destination.setLength(0);
        destination.append(value);
        while (destination.length() < width) {
            destination.insert(0, '0');
        }
    }
}
