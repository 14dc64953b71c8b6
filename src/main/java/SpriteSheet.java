import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image with frames packed into ints: bits 0-7 srcX, 8-15 srcY, 16-23 width, 24-31 height.
 * Each value is 0 to 255.
 */
public class SpriteSheet {
    private Image image;
    private int[] frames;

    private int packedFrame;
    private int srcX;
    private int srcY;
    private int frameWidth;
    private int frameHeight;

    public SpriteSheet(DataInputStream in) throws IOException {
        // Read the image from the input stream.
        image = SlidingPuzzleCanvas.readImage(in);

        // Read the frames from the input stream.
        frames = new int[in.readByte()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = in.readInt();
        }
    }

    public int getFrameWidth(int frameIndex) {
        return (frames[frameIndex] >> 16) & 0xff;
    }

    public int getFrameHeight(int frameIndex) {
        // The mask keeps heights from 128 to 255 positive after the sign-extending shift.
        return (frames[frameIndex] >> 24) & 0xff;
    }

    public void drawFrame(Graphics g, int frameIndex, int x, int y) {
        // Retrieve the packed frame from the frames array.
        packedFrame = frames[frameIndex];

        // Unpack the values from the list and store them in the
        // variables created above.
        srcX = packedFrame & 0x000000ff;
        srcY = (packedFrame >> 8) & 0x000000ff;
        frameWidth = (packedFrame >> 16) & 0x000000ff;
        frameHeight = (packedFrame >> 24) & 0x000000ff;

        // Limit drawing to the size of the frame.
        g.setClip(x, y, frameWidth, frameHeight);

        // Draw the frame to the screen.
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

}
