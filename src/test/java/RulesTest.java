/*
 * Checks the helpers under the game one rule at a time, inside the running MIDlet so that fonts
 * and the canvas exist. Lists, fonts and menus are tested directly, while the score table and
 * level generation are reached through private canvas methods by call. Route rules go through
 * board, which puts a game in play and lays out its cells, and through fireAt, after which the
 * chain and candidate fields are read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: lists, fonts, menus, the score table, level making and routes. */
public class RulesTest extends MidletHarness {

    @Test
    public void intListGrowsCopiesAppendsFindsAndRoundTrips() throws Exception {
        IntList list = new IntList(2);
        list.add(0x1203);
        list.add(7);
        list.add(9);
        assertEquals(3, list.getCount());
        assertEquals(12, ((int[]) get(list, "items")).length);
        // indexOf compares under the mask: 0x0503 & 0xff is 3, as is 0x1203 & 0xff, so item 0
        // matches; 0x0504 matches nothing, and mask -1 compares every bit.
        assertEquals(0, list.indexOf(0x0503, 0xff));
        assertEquals(-1, list.indexOf(0x0504, 0xff));
        assertEquals(2, list.indexOf(9, -1));

        IntList big = new IntList(20);
        for (int i = 0; i < 5; i++) {
            big.add(100 + i);
        }
        // copyTo into a list with room keeps its 20-long array and only resets the count to 3,
        // leaving 104 beyond the count; into a list with room for 1 it grows the target.
        list.copyTo(big);
        assertEquals(3, big.getCount());
        assertEquals(20, ((int[]) get(big, "items")).length);
        assertEquals(104, ((int[]) get(big, "items"))[4]);
        IntList small = new IntList(1);
        list.copyTo(small);
        assertEquals(9, small.get(2));

        // append adds after the existing three items, so the first appended item sits at index 3.
        big.append(small);
        assertEquals(6, big.getCount());
        assertEquals(0x1203, big.get(3));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        big.write(new DataOutputStream(bytes));
        IntList back = new IntList(1);
        // The list that is read ends up with big's array length, 20, not its count of 6.
        back.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(6, back.getCount());
        assertEquals(20, ((int[]) get(back, "items")).length);
        for (int i = 0; i < 6; i++) {
            assertEquals(big.get(i), back.get(i));
        }
    }

    @Test
    public void textRendererMeasuresMappedGlyphsAndWrapsLetters() throws Exception {
        TextRenderer font = (TextRenderer) get(canvas, "smallFont");
        int a = font.sheet.getFrameWidth(indexOf(font, 'a'));
        int m = font.sheet.getFrameWidth(indexOf(font, 'm'));
        // Glyph widths are summed with one pixel between glyphs; a newline adds neither width nor
        // gap, and an empty buffer measures 0.
        assertEquals(a + 1 + m, font.measure(new StringBuffer("am")));
        assertEquals(a + 1 + m, font.measure(new StringBuffer("a\nm")));
        assertEquals(0, font.measure(new StringBuffer()));

        char last = font.charMap[font.charMap.length - 1];
        assertEquals('b', font.shiftChar('a', 1));
        assertEquals(last, font.shiftChar('a', -1));
        // Shifting past the end lands on the first char, 'a', rather than wrapping by remainder:
        // from the second-to-last char, +3 would be index 1 by modulo, yet the result is 'a'.
        // Stepping below 'a' lands on the last char.
        assertEquals('a', font.shiftChar(last, 1));
        assertEquals('a', font.shiftChar(font.charMap[font.charMap.length - 2], 3));
        assertEquals('/', font.shiftChar('\u00e9', 1));
    }

    static int indexOf(TextRenderer font, char ch) {
        for (int i = 0; i < font.charMap.length; i++) {
            if (font.charMap[i] == ch) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The timeout turns an endless search for an enabled item into a failure instead of a hung
     * run.
     */
    @Test(timeout = 10000)
    public void listMenuSkipsDisabledItemsBothWays() throws Exception {
        ListMenu menu = new ListMenu((TextRenderer) get(canvas, "largeFont"), 5, 128, 128);
        // A new menu has no enabled item yet: the selection goes round once and stays.
        menu.selectNext();
        menu.selectPrevious();
        assertEquals(0, menu.getSelectedIndex());
        for (int i = 0; i < 5; i++) {
            menu.setItem(i, new StringBuffer("item"), false);
        }
        menu.setItemEnabled(1, false);
        menu.setItemEnabled(2, false);
        menu.setItemEnabled(4, false);
        // Only items 0 and 3 stay enabled, so both directions alternate between them, wrapping
        // past 4 and skipping 1 and 2.
        menu.selectNext();
        assertEquals(3, menu.getSelectedIndex());
        menu.selectNext();
        assertEquals(0, menu.getSelectedIndex());
        menu.selectPrevious();
        assertEquals(3, menu.getSelectedIndex());
        menu.selectPrevious();
        assertEquals(0, menu.getSelectedIndex());
    }

    @Test
    public void scoreTableKeepsOrderAndPutsTiesBelow() throws Exception {
        int[] scores = (int[]) get(canvas, "highScores");
        int[] levels = (int[]) get(canvas, "scoreLevels");
        char[][] names = (char[][]) get(canvas, "playerNames");
        // A score of 0 does not enter a table whose slots hold 0.
        assertFalse(insert(0, 0, "zzz", true));
        assertTrue(insert(100, 1, "aaa", true));
        assertTrue(insert(300, 3, "ccc", true));
        // An equal score goes below the one already there, so bbb's 100 lands under aaa's.
        assertTrue(insert(100, 2, "bbb", true));
        assertEquals(300, scores[0]);
        assertEquals("aaa", new String(names[1]));
        assertEquals("bbb", new String(names[2]));
        assertEquals(2, levels[2]);
        // With store false, the call only reports that 50 would enter; slot 3 stays 0.
        assertTrue(insert(50, 0, null, false));
        assertEquals(0, scores[3]);
        for (int i = 0; i < 5; i++) {
            // Five scores of 200 push aaa and bbb into the last two of the eight slots; 50 was
            // never stored.
            insert(200, 4, "ddd", true);
        }
        assertEquals("aaa", new String(names[6]));
        assertEquals("bbb", new String(names[7]));
        // A 100 that ties the last slot does not qualify, since ties go below.
        assertFalse(insert(100, 1, null, false));
        // 150 enters at slot 6, under the five 200s, moving aaa to 7 and dropping bbb.
        assertTrue(insert(150, 4, "eee", true));
        assertEquals("eee", new String(names[6]));
        assertEquals(150, scores[6]);
        assertEquals(100, scores[7]);
        assertEquals("aaa", new String(names[7]));
    }

    boolean insert(int score, int level, String name, boolean store) throws Exception {
        return (Boolean) call(canvas, "insertScore", score, level,
                name == null ? null : name.toCharArray(), store);
    }

    @Test
    public void levelsShareTheirCellsAmongFourPlusLevelKinds() throws Exception {
        newGame();
        set(canvas, "level", 2);
        // Regenerates at level 2 on the event thread, which gives 4 + 2 = 6 kinds.
        onEventThread(() -> call(canvas, "generateLevel"));
        int[] counts = kindCounts();
        int wild = counts[11] + counts[12];
        assertTrue(wild <= 2);
        for (int kind = 0; kind < 6; kind++) {
            // Kinds split the non-wild cells evenly: with one wildcard, 63 / 6 = 10, so each kind
            // has 10 or 11 cells.
            int share = (64 - wild) / 6;
            assertTrue(counts[kind] == share || counts[kind] == share + 1);
        }
        assertEquals(0, counts[6] + counts[7] + counts[8] + counts[9] + counts[10] + counts[EMPTY]);
        // Normal difficulty: 220 s less 5 s a level.
        assertEquals(210000L, ((Long) get(canvas, "levelTime")).longValue());
    }

    /** A board in play, with the intro cut short. */
    void board(String... rows) throws Exception {
        // Starts a new game only when no board shows, so one test can lay out several boards in
        // the same game. The intro is skipped by forcing PLAYING, and any chain left from the last
        // board is cancelled.
        if (canvas.screenState != 1) {
            newGame();
            set(canvas, "gameState", PLAYING);
        }
        onEventThread(() -> call(canvas, "cancelPath"));
        setBoard(rows);
    }

    int pieces() throws Exception {
        return ((IntList) get(canvas, "pathPieces")).getCount();
    }

    @Test
    public void chainsCancelCutBackAndRefuseOtherKinds() throws Exception {
        board("0.0.0...", "........", "1.......", "........",
              "........", "........", "........", "........");
        fireAt(0, 0);
        fireAt(2, 0);
        fireAt(4, 0);
        assertEquals(3, pieces());
        // The three kind-0 pieces in row 0 link in turn. Firing at a piece inside the chain cuts
        // it back to that piece, here to two pieces over three cells, and firing at the first
        // piece drops the chain.
        fireAt(2, 0);
        assertEquals(2, pieces());
        assertEquals(3, ((IntList) get(canvas, "pathCells")).getCount());
        fireAt(0, 0);
        assertFalse((Boolean) get(canvas, "pieceSelected"));
        assertEquals(0, pieces());

        fireAt(0, 0);
        // Firing at an empty cell drops the selection.
        fireAt(5, 5);
        assertFalse((Boolean) get(canvas, "pieceSelected"));

        fireAt(0, 0);
        // A kind-1 piece does not link to kind 0: the selection is dropped, and nothing is scored
        // or removed.
        fireAt(0, 2);
        assertFalse((Boolean) get(canvas, "pieceSelected"));
        assertEquals(0, intField("score"));
        assertEquals(0, cell(0, 0));
    }

    @Test
    public void wildcardsLinkAnyKindAndTwelveFreesTheChainKind() throws Exception {
        board("0B1.....", "........", "0C1.....", "........",
              "........", "........", "........", "........");
        fireAt(0, 0);
        fireAt(1, 0);
        assertEquals(2, pieces());
        // After 0 and B the chain is still of kind 0, so the kind-1 piece is refused.
        fireAt(2, 0);
        assertFalse((Boolean) get(canvas, "pieceSelected"));

        fireAt(0, 2);
        fireAt(1, 2);
        // After 0 and C any kind may follow, and the kind-1 piece sets the chain's kind to 1.
        fireAt(2, 2);
        assertEquals(3, pieces());
        assertEquals(1, intField("pieceType"));
    }

    @Test
    public void routesTurnAtMostTwiceNeverCrossAndComeShortestFirst() throws Exception {
        // Only a route with three turns: right, down, right, down.
        board("0.111111", "1..11111", "110.1111", "11111111",
              "11111111", "11111111", "11111111", "11111111");
        fireAt(0, 0);
        fireAt(2, 2);
        assertEquals(1, pieces());

        // Opening (1,2) gives a route with two turns, and only that one is offered.
        board("0.111111", "1..11111", "1.0.1111", "11111111",
              "11111111", "11111111", "11111111", "11111111");
        fireAt(0, 0);
        fireAt(2, 2);
        assertEquals(2, pieces());
        assertEquals(1, intField("pathCount"));
        for (int turns : turnsOfCandidates()) {
            assertTrue(turns <= 2);
        }

        // A new link may not cross the chain's earlier link at (1,1).
        board("11111111", "0.011111", "1011.111", "11111111",
              "11111111", "11111111", "11111111", "11111111");
        fireAt(0, 1);
        fireAt(2, 1);
        assertEquals(2, pieces());
        fireAt(1, 2);
        assertEquals(2, pieces());

        // On an open board the candidates come shortest first.
        board("0.......", "........", "........", "..0.....",
              "........", "........", "........", "........");
        fireAt(0, 0);
        fireAt(2, 3);
        IntList[] candidates = (IntList[]) get(canvas, "candidatePaths");
        int count = intField("pathCount");
        assertEquals(6, count);
        // The shortest route from (0,0) to (2,3) takes 2 + 3 = 5 steps, which is 6 cells counting
        // both ends, and later candidates are no shorter.
        assertEquals(6, candidates[0].getCount());
        for (int i = 1; i < count; i++) {
            assertTrue(candidates[i - 1].getCount() <= candidates[i].getCount());
        }
    }

    int[] turnsOfCandidates() throws Exception {
        IntList[] candidates = (IntList[]) get(canvas, "candidatePaths");
        int[] turns = new int[intField("pathCount")];
        for (int i = 0; i < turns.length; i++) {
            // Compares each entry's cellDir with the one before it, from the third entry to the
            // second-to-last, and counts each change as a turn.
            for (int j = 2; j < candidates[i].getCount() - 1; j++) {
                if (!call(canvas, "cellDir", candidates[i].get(j))
                        .equals(call(canvas, "cellDir", candidates[i].get(j - 1)))) {
                    turns[i]++;
                }
            }
        }
        return turns;
    }
}
