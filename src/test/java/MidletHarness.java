/*
 * Runs the game under MicroEmulator and gives tests a player's controls plus reflective access to
 * the canvas. Keys and commands are posted to the emulator's event dispatcher, and the test thread
 * blocks on a latch until they have run, so each call sees the canvas after its handler; timed
 * changes are polled with await instead. The static midlet carries over between tests, while
 * canvas is reread from Start.canvas each time.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator as the host does and drives its canvas as a player would.
 * The first test of a JVM starts it through Headless; later ones start the same MIDlet again
 * after a clean record store. Each test ends with destroyApp.
 */
public abstract class MidletHarness {
    /**
     * These must match the canvas's gameState values, because tests compare them with that field
     * directly.
     */
    static final int PLAYING = 0, INTRO = 1, GO = 2, LEVEL_DONE = 4, BONUS = 5, PAUSED = 6,
            TIME_UP = 7, ENTER_NAME = 8, GAME_COMPLETE = 9;
    /**
     * EMPTY is the kind of a bare cell; CELL turns a column or row into cursor units, as fireAt
     * shows.
     */
    static final int EMPTY = 13, CELL = 14;

    /**
     * Static so that Headless starts the MIDlet only once per JVM.
     */
    static Start midlet;
    SlidingPuzzleCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    @Before
    public void startMidlet() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Start"});
            await("the MIDlet starts", 10000, () -> Start.canvas != null);
            // The MIDlet instance is taken from the canvas's start field.
            midlet = (Start) get(Start.canvas, "start");
        } else {
            try {
                // Deleting the store gives every later test the fresh state of a first start; a
                // missing store throws, and that is ignored.
                RecordStore.deleteRecordStore("PuXXXle");
            } catch (RecordStoreException ignored) {
            }
            midlet.startApp();
        }
        // Reread every time, because startApp may leave a different canvas there.
        canvas = Start.canvas;
    }

    @After
    public void destroyMidlet() {
        // A test that ended the MIDlet itself leaves Start.canvas null and needs no second
        // destroy.
        if (Start.canvas != null) {
            midlet.destroyApp(true);
        }
    }

    /**
     * Polls the condition every 10 ms and fails with the given description once ms milliseconds
     * pass; an exception from the condition ends the wait at once.
     */
    static void await(String what, long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(10);
        }
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action on the emulator's event thread, where it delivers keys and paints. */
    static void onEventThread(Action action) throws Exception {
        EventDispatcher events = (EventDispatcher) get(Display.getDisplay(midlet), "eventDispatcher");
        final CountDownLatch done = new CountDownLatch(1);
        final Exception[] error = new Exception[1];
        events.put(() -> {
            try {
                action.run();
            } catch (Exception e) {
                error[0] = e;
            } finally {
                done.countDown();
            }
        });
        // The wait gives up after five seconds; an exception from the action is carried back and
        // rethrown on the test thread.
        assertTrue("the event thread runs", done.await(5, TimeUnit.SECONDS));
        if (error[0] != null) {
            throw error[0];
        }
    }

    void press(int key) throws Exception {
        onEventThread(() -> {
            // Press and release go in one event, so the canvas sees a whole key stroke before the
            // test continues.
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        });
    }

    void command(String name) throws Exception {
        // Delivers the Command stored in the named field as if it had been chosen on this canvas.
        onEventThread(() -> canvas.commandAction((Command) get(canvas, name), canvas));
    }

    /** Skips the splash and the "press a key" prompt. */
    void toMenu() throws Exception {
        press('5');
        await("the menu shows", 2000, () -> canvas.screenState == 3);
        press('5');
    }

    /** Chooses New game; the level is set up with its intro running. */
    void newGame() throws Exception {
        toMenu();
        press('5');
        // Waits for a ticker as well as screen 1, so the level is ready before the test reads it.
        await("the board shows", 2000, () -> canvas.screenState == 1 && get(canvas, "ticker") != null);
    }

    /** Waits through the level intro and GO, as a player would. */
    void play() throws Exception {
        newGame();
        await("play starts", 7000, () -> intField("gameState") == PLAYING);
    }

    /** Rows of '.' (empty), '0'-'9' pieces, 'A'-'C' kinds 10 to 12. */
    void setBoard(String... rows) throws Exception {
        Layout[][] cells = (Layout[][]) get(canvas, "cells");
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                char ch = rows[r].charAt(c);
                // Rows are indexed first, like the canvas's cells: '.' gives 13, 'A' 10, 'B' 11,
                // 'C' 12, and each digit its own value.
                cells[r][c].piece = ch == '.' ? EMPTY : ch >= 'A' ? ch - 'A' + 10 : ch - '0';
                cells[r][c].dirty = true;
            }
        }
    }

    /**
     * Takes column then row, the reverse of the array's indexing.
     */
    int cell(int c, int r) throws Exception {
        return ((Layout[][]) get(canvas, "cells"))[r][c].piece;
    }

    /** How many cells hold each kind, 0 to 13. */
    int[] kindCounts() throws Exception {
        int[] counts = new int[14];
        for (int r = 0; r < 8; r++) {
            for (int c = 0; c < 8; c++) {
                counts[cell(c, r)]++;
            }
        }
        return counts;
    }

    /**
     * Places the cursor in cursor units, CELL per cell, and fires there.
     */
    void fireAt(int c, int r) throws Exception {
        set(canvas, "cursorX", c * CELL);
        set(canvas, "cursorY", r * CELL);
        press('5');
    }

    int intField(String name) throws Exception {
        return ((Integer) get(canvas, name)).intValue();
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    static Field field(Class<?> type, String name) throws Exception {
        // Walks up the superclasses, so private fields a class inherits are found too.
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            try {
                Field f = t.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // Takes the first declared method of the object's own class with that name and argument
        // count; argument types are not matched and inherited methods are not searched.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
