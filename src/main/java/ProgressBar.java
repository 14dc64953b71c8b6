/*
 * Shows a bar image that shrinks from the top as time passes, losing one pixel row every
 * msPerPixel milliseconds, with the uncovered rows painted white. draw both advances the countdown
 * from the system clock and repaints, so it must be called regularly. pause stops the countdown,
 * and resume restarts timing from now so the paused gap is not counted.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressBar {
    private final int drawLayer = Graphics.TOP | Graphics.LEFT;

    private Image image;
    public long totalTime;
    private long msPerPixel;
    public int remaining;
    private int x, y, width, height;
    private long now;
    private long elapsed;
    private long lastTick;
    private boolean paused;

    public boolean dirty;

    public ProgressBar(Image image, long totalTime, int x, int y) {
        super();

        this.image = image;
        this.totalTime = totalTime;
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        this.x = x;
        this.y = y;

        reset(this.totalTime);
        paused = false;
    }

    public void reset(long newTime) {
        totalTime = newTime;
        // Example: 30000 ms over an image 60 high gives 500 ms per row.
        msPerPixel = totalTime / height;

        now = 0;
        remaining = height;

        lastTick = System.currentTimeMillis();
    }

    public long getProgressTime() {
        return ((height - remaining) * msPerPixel) >>> 10;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        lastTick = System.currentTimeMillis();
    }

    public boolean isFinished() {
        return remaining == 0;
    }

    public void draw(Graphics g) {
        // Once remaining reaches 0 the clock is no longer read.
        if (!paused && !isFinished()) {
            now = System.currentTimeMillis();
            elapsed = now - lastTick;

            // The leftover carries over. 1200 ms at 500 removes 2 px, and 200 ms count toward
            // the next.
            if (elapsed > msPerPixel) {
                lastTick = now - elapsed % msPerPixel;
                remaining -= elapsed / msPerPixel;

                if (remaining < 0) {
                    remaining = 0;
                }

                dirty = true;
            }
        }

        if (!dirty) {
            return;
        }

        // The lower remaining rows show the image, and the rows above are filled white; with
        // height 60 and remaining 45, image rows 15 to 59 stay visible.
        g.setClip(x,
                y + height - remaining,
                width,
                remaining);
        g.drawImage(image, x, y, drawLayer);

        g.setColor(0x00FFFFFF);
        g.setClip(x, y, width, height - remaining);
        g.fillRect(x, y, width, height - remaining);

        dirty = false;
    }
}
