/*
 * Runs the puzzle as a MIDlet. startApp builds and shows the canvas only once, and pauseApp pauses
 * play in screen state 1. Both exit paths save the record, stop music and halt the canvas loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Start extends MIDlet {
    public static SlidingPuzzleCanvas canvas;

    public void startApp() {
        if (canvas == null) {
            canvas = new SlidingPuzzleCanvas(this);
            canvas.setScreen(5);
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void pauseApp() {
        if (canvas.screenState == 1) {
            canvas.pauseGame();
        }
    }

    public void destroyApp(boolean unconditional) {
        destroy();
        Display.getDisplay(this).setCurrent(null);
    }

    public void exit() {
        destroy();
        notifyDestroyed();
    }

    private void destroy() {
        if (canvas != null) {
            canvas.saveRecord();

            canvas.stopMusic();
            canvas.running = false;
            // Clearing canvas makes a second destroy call do nothing.
            canvas = null;
        }
    }
}
