/*
 * A bordered box that shows text centered on an anchor point for a set time. setText stores the
 * text and font, measures the text, then calls setPosition to size and place the box. setDuration
 * restarts the timer that isExpired checks. paint draws only while dirty, so callers must set
 * dirty for it to draw.
 */
import javax.microedition.lcdui.Graphics;

public class Tooltip extends BorderFrame {
    private TextRenderer font;
    private StringBuffer text;
    private int textWidth;
    private long startTime;
    private long duration;
    private int anchorX;
    private int anchorY;

    public Tooltip(TextRenderer font, StringBuffer text,
            long duration, int anchorX, int anchorY) {
        super();

        this.text = new StringBuffer(10);
        this.setText(text, font, anchorX, anchorY);
        this.setDuration(duration);
    }

    public boolean isExpired() {
        // True once more than duration milliseconds have passed since setDuration.
        return System.currentTimeMillis() - duration > startTime;
    }

    public void setPosition(int anchorX, int anchorY) {
        width = textWidth + 8;
        height = font.getLineHeight() + 8;

        // Add a little space for the borders.
        width += BorderFrame.tileSize << 1;
        height += BorderFrame.tileSize << 1;

        // Example with textWidth 40, line height 10 and tileSize 8: width 48 + 16 = 64 stays 64,
        // and height 18 + 16 = 34 rounds down to 32.
        width = (width / BorderFrame.tileSize) * BorderFrame.tileSize;
        height = (height / BorderFrame.tileSize) * BorderFrame.tileSize;

        offsetX = anchorX - (width >> 1);
        offsetY = anchorY - (height >> 1);

        this.anchorX = anchorX;
        // Text is drawn from its top, so raising the anchor by half a line centers it vertically.
        this.anchorY = anchorY - (font.getLineHeight() >> 1);
    }

    public void setDuration(long duration) {
        this.duration = duration;
        this.startTime = System.currentTimeMillis();
    }

    public void setText(StringBuffer text, TextRenderer font,
            int anchorX, int anchorY) {
        this.text.setLength(0);
        this.text.append(text);

        this.font = font;
        this.textWidth = font.measure(this.text);

        setPosition(anchorX, anchorY);
    }

    public void paint(Graphics g) {
        if (!dirty) {
            return;
        }

        // Draw the surrounding border.
        paintBorder(g);

        // Draw the text centered inside the tooltip.
        font.drawText(g, text, anchorX, anchorY, (byte) 1);

        dirty = false;
    }
}
