/*
 * Checks that options, the score table and a paused game outlive the MIDlet: values are set
 * through keys and fields, destroyApp is called, startApp runs again and the canvas it leaves is
 * read back. A game is then left through the pause menu and the main menu's last item, which ends
 * the MIDlet, and a canvas built directly must find that save. Finally the stored record is cut
 * short and loading must refuse it.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Exit and persistence. Exit ends the MIDlet for good in MicroEmulator, so this job has a JVM of
 * its own; a fresh canvas then reads the record store back, as a second start would.
 */
public class ExitTest extends MidletHarness {

    @Test
    public void destroyAndExitWriteTheRecordThatTheNextStartReads() throws Exception {
        // These are the same keys as the options test: open options, press 5 on difficulty, go
        // down past sound to language, press 6 for the next locale, then go down and press 5 to
        // return to the menu.
        toMenu();
        press('2');
        press('2');
        press('5');
        press('5');
        press('8');
        press('8');
        press('6');
        press('8');
        press('5');
        assertEquals(3, canvas.screenState);
        ((int[]) get(canvas, "highScores"))[0] = 900;
        ((char[][]) get(canvas, "playerNames"))[0] = "abc".toCharArray();
        midlet.destroyApp(true);

        midlet.startApp();
        canvas = Start.canvas;
        assertEquals(2, intField("difficulty"));
        assertEquals(1, intField("localeIndex"));
        assertEquals("Nouvelle partie", ((StringBuffer[]) get(canvas, "messages"))[2].toString());
        assertEquals(900, ((int[]) get(canvas, "highScores"))[0]);
        assertEquals("abc", new String(((char[][]) get(canvas, "playerNames"))[0]));
        assertFalse((Boolean) get(canvas, "hasSave"));

        play();
        setBoard("01234567", "........", "........", "........",
                 "........", "........", "........", "..B.C...");
        set(canvas, "score", 321);
        // Pausing, then 8 and 5, returns to the main menu with the game saved; 2 from item 0 wraps
        // to item 5, and pressing 5 there ends the MIDlet.
        command("pauseCommand");
        press('8');
        press('5');
        press('2');
        assertEquals(5, ((ListMenu) get(canvas, "menu")).getSelectedIndex());
        press('5');
        assertEquals(null, Start.canvas);

        SlidingPuzzleCanvas next = new SlidingPuzzleCanvas(midlet);
        next.running = false;
        assertTrue((Boolean) get(next, "hasSave"));
        assertEquals(321, ((Integer) get(next, "savedScore")).intValue());
        int[][] saved = (int[][]) get(next, "savedCells");
        // Saved cells are indexed row first and keep the kind in the low 16 bits: row 0, column 7
        // holds '7', and row 7, column 2 holds 'B', kind 11.
        assertEquals(7, saved[0][7] & 0xffff);
        assertEquals(11, saved[7][2] & 0xffff);
        assertEquals(EMPTY, saved[3][3] & 0xffff);
        assertEquals(2, ((Integer) get(next, "difficulty")).intValue());
        assertEquals(900, ((int[]) get(next, "highScores"))[0]);

        // A record cut short in its saved chains is not read as a whole one.
        RecordStore store = RecordStore.openRecordStore("PuXXXle", false);
        int id = store.getNextRecordID() - 1;
        byte[] record = store.getRecord(id);
        store.setRecord(id, record, 0, record.length - 4);
        assertFalse(next.loadRecord());
    }
}
