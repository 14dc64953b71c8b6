/*
 * Drives each feature through the MIDlet the harness starts, sending keys and commands on the
 * emulator's event thread and reading the canvas's private fields by reflection. Layouts from
 * setBoard replace the generated level, so chains, routes and scores can be traced by hand. Timed
 * changes, such as the splash, the level intro and the timer, are left to happen on their own
 * while await polls for them.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** One test a job, driven through the MIDlet as MicroEmulator runs it. */
public class JobsTest extends MidletHarness {

    @Test
    public void startShowsTheSplashThenTheMenu() throws Exception {
        assertEquals(5, canvas.screenState);
        // The splash must still show after three seconds and must give way to the menu, screen 3,
        // within three more without any key.
        Thread.sleep(3000);
        assertEquals(5, canvas.screenState);
        await("the splash ends by itself", 3000, () -> canvas.screenState == 3);
    }

    @Test
    public void mainMenuSkipsTheDisabledContinue() throws Exception {
        press('5');
        await("the menu shows", 2000, () -> canvas.screenState == 3);
        // The first 5 only cuts the splash short; the menu waits on its prompt until a second key
        // sets introDone.
        assertFalse((Boolean) get(canvas, "introDone"));
        press('5');
        assertTrue((Boolean) get(canvas, "introDone"));
        ListMenu menu = (ListMenu) get(canvas, "menu");
        // Item 1 is Continue, disabled without a save, so 8 from item 0 lands on 2. Pressing 2
        // from 0 wraps to the last item, 5, and three 8s then go 5, 0, 2, 3; item 3 opens screen
        // 6.
        press('8');
        assertEquals(2, menu.getSelectedIndex());
        press('2');
        assertEquals(0, menu.getSelectedIndex());
        press('2');
        assertEquals(5, menu.getSelectedIndex());
        press('8');
        press('8');
        press('8');
        assertEquals(3, menu.getSelectedIndex());
        press('5');
        assertEquals(6, canvas.screenState);
    }

    @Test
    public void newGameGeneratesLevelZeroAndStartsTheTimer() throws Exception {
        newGame();
        assertEquals(0, intField("level"));
        assertEquals(INTRO, intField("gameState"));
        // Index 13 is EMPTY, so the zero there means all 64 cells hold a piece.
        int[] counts = kindCounts();
        // Level 0: four kinds of sixteen pieces, no wildcards.
        assertArrayEquals(new int[] {16, 16, 16, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, counts);
        // The intro runs into GO and then into play without a key, and the timer bar must lose
        // time within four seconds of play starting.
        await("GO shows", 5000, () -> intField("gameState") == GO);
        await("play starts", 2000, () -> intField("gameState") == PLAYING);
        ProgressBar timerBar = (ProgressBar) get(canvas, "timerBar");
        int full = timerBar.remaining;
        await("the timer bar runs down", 4000, () -> timerBar.remaining < full);
    }

    @Test
    public void linkingPiecesCommitsAChain() throws Exception {
        play();
        setBoard("........",
                 ".0...0..",
                 "........",
                 "...1....",
                 "........",
                 ".....0..",
                 "........",
                 "........");
        // The first 1 leaves the cursor on cell (3,3), and two more bring it to the kind-0 piece
        // at (1,1); cursor fields count CELL units per cell.
        press('1');
        assertEquals(3 * CELL, intField("cursorX"));
        assertEquals(3 * CELL, intField("cursorY"));
        press('1');
        press('1');
        press('5');
        assertTrue((Boolean) get(canvas, "pieceSelected"));
        // Four steps right reach (5,1); linking there adds a second piece and a route of five
        // cells, from (1,1) to (5,1).
        for (int i = 0; i < 4; i++) {
            press(Canvas.KEY_NUM6);
        }
        press('5');
        IntList pieces = (IntList) get(canvas, "pathPieces");
        assertEquals(2, pieces.getCount());
        assertEquals(5, ((IntList) get(canvas, "pathCells")).getCount());
        for (int i = 0; i < 4; i++) {
            press('8');
        }
        press('5');
        assertEquals(3, pieces.getCount());
        // Firing again on the chain's last piece commits it, clearing the three linked pieces and
        // leaving the kind-1 piece at (3,3).
        press('5');
        // 3 pieces squared, times 25, times 2 on normal difficulty.
        assertEquals(450, intField("score"));
        assertEquals(EMPTY, cell(1, 1));
        assertEquals(EMPTY, cell(5, 1));
        assertEquals(EMPTY, cell(5, 5));
        assertEquals(1, cell(3, 3));
        assertEquals(0, pieces.getCount());
    }

    @Test
    public void starCyclesRoutesAndPoundUndoes() throws Exception {
        play();
        // Two kind-0 pieces at (1,1) and (3,3) have several routes between them, and the kind-1
        // piece at (6,6) lies off those routes.
        setBoard("........",
                 ".0......",
                 "........",
                 "...0....",
                 "........",
                 "........",
                 "......1.",
                 "........");
        fireAt(1, 1);
        fireAt(3, 3);
        assertTrue(intField("pathCount") > 1);
        int[] shown = positions((IntList) get(canvas, "pathCells"));
        press(Canvas.KEY_STAR);
        assertEquals(1, intField("pathIndex"));
        assertNotEquals(java.util.Arrays.toString(shown),
                java.util.Arrays.toString(positions((IntList) get(canvas, "pathCells"))));
        // Firing again on (3,3) commits the chosen route: two pieces give 2 × 2 × 25 × 2 = 200.
        fireAt(3, 3);
        assertEquals(200, intField("score"));
        assertEquals(EMPTY, cell(1, 1));
        // Pound undoes the committed chain, putting both kind-0 pieces back and resetting
        // movesUsed.
        press(Canvas.KEY_POUND);
        assertEquals(0, cell(1, 1));
        assertEquals(0, cell(3, 3));
        assertEquals(0, intField("movesUsed"));
        assertEquals(2, intField("movesCount"));
    }

    /**
     * Keeps only the top byte of each path-cell entry, which is enough to tell two routes apart.
     */
    static int[] positions(IntList cells) {
        int[] p = new int[cells.getCount()];
        for (int i = 0; i < p.length; i++) {
            p[i] = cells.get(i) >>> 24;
        }
        return p;
    }

    @Test
    public void clearingTheBoardEndsTheLevelWithABonus() throws Exception {
        play();
        clearLastPair();
        assertEquals(LEVEL_DONE, intField("gameState"));
        // Hiding the screen or pausing the MIDlet on the summary leaves it as it was.
        onEventThread(() -> {
            canvas.hideNotify();
            midlet.pauseApp();
            canvas.showNotify();
        });
        assertEquals(LEVEL_DONE, intField("gameState"));
        ProgressBar timerBar = (ProgressBar) get(canvas, "timerBar");
        int bonus = intField("bonusTotal");
        // The bonus is 15 points for each unit left on the timer bar, doubled on normal
        // difficulty; for example, 100 units left would give 3000.
        assertEquals(timerBar.remaining * 15 * 2, bonus);
        // Each 5 moves one step on: from the summary to the bonus count, then the count straight
        // to its total, then the score gains the bonus on top of the chain's 200 and level 1
        // begins.
        press('5');
        assertEquals(BONUS, intField("gameState"));
        press('5');
        assertEquals(bonus, intField("bonusCounter"));
        press('5');
        assertEquals(200 + bonus, intField("score"));
        assertEquals(1, intField("level"));
        assertEquals(INTRO, intField("gameState"));

        // After the sixth level (5) comes the game-complete screen.
        set(canvas, "level", 5);
        set(canvas, "gameState", PLAYING);
        // From level 5, the same three keys end on the game-complete screen instead of another
        // intro.
        clearLastPair();
        press('5');
        press('5');
        press('5');
        assertEquals(GAME_COMPLETE, intField("gameState"));
    }

    /** Links and clears the last two pieces on the board. */
    void clearLastPair() throws Exception {
        // Two kind-0 pieces sit in column 1, rows 1 and 3; the third fire, on the second piece
        // again, commits them for 200 points on normal difficulty.
        setBoard("........", ".0......", "........", ".0......",
                 "........", "........", "........", "........");
        fireAt(1, 1);
        fireAt(1, 3);
        fireAt(1, 3);
    }

    @Test
    public void timeUpShowsTheMessageThenTheMenu() throws Exception {
        play();
        ((ProgressBar) get(canvas, "timerBar")).remaining = 0;
        await("time is up", 2000, () -> intField("gameState") == TIME_UP);
        assertEquals(1, canvas.screenState);
        await("the menu returns", 5000, () -> canvas.screenState == 3);
        assertFalse((Boolean) get(canvas, "hasSave"));
    }

    @Test
    public void pauseStopsTheTimerAndExitKeepsTheGame() throws Exception {
        play();
        ProgressBar timerBar = (ProgressBar) get(canvas, "timerBar");
        // Key 0 pauses both the game and the timer bar, and 5 resumes both.
        press(Canvas.KEY_NUM0);
        assertEquals(PAUSED, intField("gameState"));
        assertTrue((Boolean) get(timerBar, "paused"));
        press('5');
        assertEquals(PLAYING, intField("gameState"));
        assertFalse((Boolean) get(timerBar, "paused"));
        // pauseApp from the platform pauses the game in the same way.
        onEventThread(() -> midlet.pauseApp());
        assertEquals(PAUSED, intField("gameState"));
        press('5');
        command("pauseCommand");
        assertEquals(PAUSED, intField("gameState"));
        // 8 and 5 choose the pause menu's second entry, which returns to the main menu and keeps
        // the game, enabling item 1, Continue.
        press('8');
        press('5');
        assertEquals(3, canvas.screenState);
        assertTrue((Boolean) get(canvas, "hasSave"));
        boolean[] enabled = (boolean[]) get(get(canvas, "menu"), "itemEnabled");
        assertTrue(enabled[1]);
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        play();
        String[] board = {"01234567", "........", "B.C.....", "........",
                          "........", "........", "........", "7654321."};
        // Kinds sit at known cells: 'B' is 11 and 'C' is 12, and row 7 runs from '7' down to '1',
        // with (7,7) empty.
        setBoard(board);
        set(canvas, "score", 777);
        ProgressBar timerBar = (ProgressBar) get(canvas, "timerBar");
        command("pauseCommand");
        // The bar is paused now, so its remaining time is the value the save must bring back.
        int remaining = timerBar.remaining;
        press('8');
        press('5');
        assertEquals(3, canvas.screenState);
        // Wiping the board and the score shows that the restored values come from the save rather
        // than from the live fields.
        setBoard("........", "........", "........", "........",
                 "........", "........", "........", "........");
        set(canvas, "score", 0);
        // With a save, 8 from item 0 stops on Continue; the game resumes at its intro with score,
        // level, timer and cells as saved.
        press('8');
        press('5');
        assertEquals(1, canvas.screenState);
        assertEquals(INTRO, intField("gameState"));
        assertEquals(777, intField("score"));
        assertEquals(0, intField("level"));
        assertEquals(remaining, timerBar.remaining);
        assertEquals(0, cell(0, 0));
        assertEquals(11, cell(0, 2));
        assertEquals(12, cell(2, 2));
        assertEquals(1, cell(6, 7));
        assertEquals(EMPTY, cell(7, 7));
    }

    @Test
    public void highScoreEntryStoresTheChosenLetters() throws Exception {
        play();
        set(canvas, "score", 1234);
        ((ProgressBar) get(canvas, "timerBar")).remaining = 0;
        await("name entry", 2000, () -> intField("gameState") == ENTER_NAME);
        press('2');
        press('6');
        press('2');
        press('2');
        // After the letters, 5 stores the entry as the top row with level 0 and returns to the
        // menu.
        press('5');
        assertEquals(3, canvas.screenState);
        char[][] names = (char[][]) get(canvas, "playerNames");
        assertEquals("bca", new String(names[0]));
        assertEquals(1234, ((int[]) get(canvas, "highScores"))[0]);
        assertEquals(0, ((int[]) get(canvas, "scoreLevels"))[0]);
    }

    @Test
    public void highScoresScreenShowsTheTable() throws Exception {
        ((int[]) get(canvas, "highScores"))[0] = 1234;
        ((int[]) get(canvas, "scoreLevels"))[0] = 3;
        ((char[][]) get(canvas, "playerNames"))[0] = "abc".toCharArray();
        toMenu();
        // 8 from item 0 skips the disabled Continue and lands on item 2, the high-score screen.
        press('8');
        press('5');
        assertEquals(2, canvas.screenState);
        StringBuffer[] labels = (StringBuffer[]) get(canvas, "slotLabels");
        StringBuffer[] scores = (StringBuffer[]) get(canvas, "slotScores");
        StringBuffer[] levels = (StringBuffer[]) get(canvas, "slotLevels");
        // There are eight slots, with scores padded to seven digits and levels to two; an unused
        // slot shows 'xxx' and zeros.
        assertEquals(8, labels.length);
        assertEquals("abc", labels[0].toString());
        assertEquals("0001234", scores[0].toString());
        assertEquals("03", levels[0].toString());
        assertEquals("xxx", labels[7].toString());
        assertEquals("0000000", scores[7].toString());
        command("backCommand");
        assertEquals(3, canvas.screenState);
    }

    @Test
    public void helpTurnsItsEightPages() throws Exception {
        toMenu();
        press('8');
        press('8');
        press('5');
        assertEquals(6, canvas.screenState);
        // Paging stops at both ends rather than wrapping: 4 on page 0 stays there, and eight
        // presses of 6 stop on page 7.
        press('4');
        assertEquals(0, intField("pageIndex"));
        for (int i = 0; i < 8; i++) {
            press('6');
        }
        assertEquals(7, intField("pageIndex"));
        press('4');
        assertEquals(6, intField("pageIndex"));
        command("backCommand");
        assertEquals(3, canvas.screenState);
    }

    @Test
    public void optionsChangeDifficultySoundAndLanguage() throws Exception {
        toMenu();
        press('2');
        press('2');
        press('5');
        assertEquals(4, canvas.screenState);
        press('5');
        assertEquals(2, intField("difficulty"));
        press('6');
        assertEquals(0, intField("difficulty"));
        // One row down, 5 turns the music off; one more row down, 6 switches the locale and
        // reloads all 65 messages in it.
        press('8');
        press('5');
        assertFalse((Boolean) get(canvas, "musicOn"));
        press('8');
        press('6');
        assertEquals(1, intField("localeIndex"));
        StringBuffer[] messages = (StringBuffer[]) get(canvas, "messages");
        assertEquals(65, messages.length);
        assertEquals("Nouvelle partie", messages[2].toString());
        // Two steps back from locale 1 pass locale 0 and wrap round to 3.
        press('4');
        press('4');
        assertEquals(3, intField("localeIndex"));
        assertEquals("Nueva partida", ((StringBuffer[]) get(canvas, "messages"))[2].toString());
        // Leaving options rebuilds the main menu's items in the chosen language.
        press('8');
        press('5');
        assertEquals(3, canvas.screenState);
        StringBuffer[] items = (StringBuffer[]) get(get(canvas, "menu"), "items");
        assertEquals("Nueva partida", items[0].toString());
    }
}
