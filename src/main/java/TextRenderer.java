/*
 * Draws and measures text with a bitmap font, where character i of charMap is drawn with frame i
 * of the sprite sheet and glyphs are separated by a one-pixel gap. Each loop over the text ends by
 * catching the index exception thrown past its last character. Scans of charMap that find no match
 * end the same way, so a character missing from the map is skipped and adds no width. With
 * highlight on, each glyph gets a filled box of highlightColor behind it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TextRenderer {
    public SpriteSheet sheet;

    public char[] charMap;
    private boolean highlight;
    private int highlightColor;
    private int lineHeight;


    public TextRenderer(DataInputStream in, boolean highlight) {
        super();

        // An IOException is swallowed, so values read before the failure stay set and the rest
        // keep their defaults.
        try {
            // Determine if text should highlighted.
            this.highlight = highlight;

            // Read text sprite sheet from input stream.
            sheet = new SpriteSheet(in);
            // Line height is the height of frame 0 and is used for both line spacing and highlight
            // boxes.
            lineHeight = sheet.getFrameHeight(0);

            // Read in the character map.
            charMap = new char[in.readShort()];
            for (int i = 0; i < charMap.length; i++) {
                charMap[i] = (char) in.readByte();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Returns the character that is direction steps away in charMap, or '/' when letter is absent.
     * Stepping past either end jumps to the other end instead of wrapping by the overshoot. With
     * 40 entries, index 39 plus 1 gives 0, and index 0 minus 1 gives 39.
     */
    public char shiftChar(char letter, int direction) {
        char shifted = '/';

        for (int i = 0; i < charMap.length; i++) {
            if (letter == charMap[i]) {
                int temp = i + direction;
                if (temp < 0) {
                    temp = charMap.length - 1;
                } else if (temp >= charMap.length) {
                    temp = 0;
                }

                shifted = charMap[temp];

                break;
            }
        }

        return shifted;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
    }

    public int measure(StringBuffer text) {
        int totalWidth = 0;

        try {
            // Looking for the current character within charMap
            int textLength = text.length() - 1;
            for (int i = 0; true; i++) {
                char currentChar = text.charAt(i);
                try {
                    for (int j = 0; true; j++) {
                        if (currentChar == charMap[j]) {
                            totalWidth += sheet.getFrameWidth(j);
                            // The gap is added only between characters. Widths 5 and 6 for "AB"
                            // give 5 + 1 + 6 = 12, and empty text gives 0.
                            if (i < textLength) {
                                totalWidth += 1;
                            }
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                }
            }
        } catch (IndexOutOfBoundsException ex) {
        }

        return totalWidth;
    }

    public void drawLeft(Graphics g, StringBuffer text, int x, int y) {
        drawText(g, text, x, y, (byte) 0);
    }

    public void drawText(Graphics g, StringBuffer text, int x, int y, byte align) {
        // Align 0 draws from x, any other value centers the text on x.
        int startX = align == 0 ? x : x - (measure(text) >> 1);
        int currentX = startX;
        int currentY = y;

        int width;

        try {
            // Looking for the current character within charMap
            for (int i = 0; true; i++) {
                char currentChar = text.charAt(i);

                if (currentChar == '\n') {
                    // Lines are separated by three extra pixels.
                    currentY += lineHeight + 3;
                    currentX = startX;
                } else {
                    try {
                        for (int j = 0; true; j++) {
                            if (currentChar == charMap[j]) {
                                width = sheet.getFrameWidth(j);

                                if (highlight) {
                                    g.setColor(highlightColor);
                                    g.setClip(currentX, currentY, width, lineHeight);
                                    g.fillRect(currentX, currentY, width, lineHeight);
                                }

                                sheet.drawFrame(g, j, currentX, currentY);

                                // The extra pixel matches the gap that measure counts, so centered
                                // text lines up.
                                currentX += width + 1;

                                break;
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException ex) {
                    }
                }
            }
        } catch (IndexOutOfBoundsException ex) {
        }
    }
}
