/*
 * Draws a rectangular tiled border over a white fill, using a sprite sheet and tile size shared by
 * every frame through the static fields. setBounds or centerIn sizes and places the frame,
 * rounding each side down to whole tiles, and sets dirty. paintBorder then draws once and clears
 * dirty. tileSize must be set before either sizing call, since both divide by it.
 */
import javax.microedition.lcdui.Graphics;

public class BorderFrame {
    private final int backgroundColor = 0x00FFFFFF;

    /**
     * Frame indices into the tiles sheet for the edge pieces and the four corners.
     */
    private final int tileHorizontal = 0;
    private final int tileVertical = 1;
    private final int cornerTopLeft = 2;
    private final int cornerTopRight = 3;
    private final int cornerBottomLeft = 4;
    private final int cornerBottomRight = 5;
    public final int tileCount = 4;

    public static SpriteSheet tiles;
    public static int tileSize;

    public int offsetX, offsetY;
    public int width, height;

    public boolean dirty;

    public BorderFrame() {
        super();
    }

    public void setBounds(int x, int y, int width, int height) {
        offsetX = x;
        offsetY = y;
        this.width = width;
        this.height = height;

        // Ensures that the boundaries scale with the tile sheet.
        this.width = (this.width / tileSize) * tileSize;
        this.height = (this.height / tileSize) * tileSize;

        dirty = true;
    }

    public void centerIn(int containerWidth, int containerHeight) {
        offsetX = 0;
        offsetY = 0;
        // Leaves at least one tile of margin. With a container 250 wide and tileSize 16, width
        // becomes 234, rounds down to 224, and offsetX is (250 - 224) >> 1 = 13.
        width = containerWidth - (tileSize);
        height = containerHeight - (tileSize);

        // Ensures that the boundaries scale with the tile sheet.
        width = (width / tileSize) * tileSize;
        height = (height / tileSize) * tileSize;

        // Center this object within the canvas.
        offsetX = ((containerWidth
                - width) >> 1);
        offsetY = ((containerHeight
                - height) >> 1);

        dirty = true;
    }

    public void paintBorder(Graphics g) {
        if (!dirty) {
            return;
        }

        g.setColor(backgroundColor);

        // Translating lets every tile be drawn at frame-local coordinates, and the matching
        // translate at the end restores the caller's origin.
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);

        // Top left corner.
        tiles.drawFrame(g, cornerTopLeft, 0, 0);

        // Top right corner.
        tiles.drawFrame(g, cornerTopRight, width - tileSize, 0);

        // Bottom left corner.
        tiles.drawFrame(g, cornerBottomLeft, 0, height - tileSize);

        // Bottom right corner.
        tiles.drawFrame(g, cornerBottomRight, width - tileSize, height - tileSize);

        // Edge tiles fill only the span between the corners: width 96 with tileSize 16 draws at
        // 16, 32, 48 and 64, while the corners sit at 0 and 80.
        for (int i = tileSize; i < width - tileSize; i += tileSize) {
            // Top edge.
            tiles.drawFrame(g, tileHorizontal, i, 0);

            // Bottom edge.
            tiles.drawFrame(g, tileHorizontal, i, height - tileSize);
        }

        for (int i = tileSize; i < height - tileSize; i += tileSize) {
            // Left edge.
            tiles.drawFrame(g, tileVertical, 0, i);

            // Right edge.
            tiles.drawFrame(g, tileVertical, width - tileSize, i);
        }

        // drawFrame sets its own clip for each tile, so the clip is left at the last tile drawn.
        g.translate(-offsetX, -offsetY);

        dirty = false;
    }
}
