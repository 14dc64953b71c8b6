import javax.microedition.lcdui.Graphics;

/**
 * Centered bordered menu with a title line and a fixed number of items. Selection skips disabled
 * items.
 */
public class ListMenu extends BorderFrame {
    private final int baseOffset = 0;
    private final int baseIndex = 0;

    private final int inactiveColor = 0x00008000;
    private final int activeColor = 0x000000C0;
    private final int titleColor = 0x00FF0000;
    private final int disabledColor = 0x00808080;

    private int canvasWidth, canvasHeight;
    private TextRenderer font;
    private StringBuffer title;
    private StringBuffer[] items;
    private int selectedIndex;
    private int[] itemX, itemY;
    private int[] itemWidth;
    private boolean[] itemEnabled;
    private int titleWidth;
    private int titleX, titleY;

    /**
     * Items start empty and disabled. The first layout sizes the menu for empty text.
     */
    public ListMenu(TextRenderer font, int itemCount, int canvasWidth, int canvasHeight) {
        super();

        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;

        // Set the text renderer.
        this.font = font;

        // Create an object to hold the title.
        this.title = new StringBuffer();

        // Create items to hold the list.
        this.items = new StringBuffer[itemCount];
        for (int i = 0; i < itemCount; i++) {
            this.items[i] = new StringBuffer();
        }

        // Creates arrays that hold the positions of items.
        this.itemWidth = new int[this.items.length];
        this.itemX = new int[this.items.length];
        this.itemY = new int[this.items.length];
        this.itemEnabled = new boolean[this.items.length];

        // Default the menu selection.
        this.selectedIndex = 0;

        // Calculate the layout.
        layout();
    }

    /**
     * Does not run layout, so a new title is measured and centered only on the next layout call.
     */
    public void setTitle(StringBuffer title) {
        this.title.setLength(0);
        this.title.append(title);
    }

    /**
     * Always enables the item, whatever enabled says. The flag only decides whether layout runs
     * now.
     */
    public void setItem(int index, StringBuffer item, boolean enabled) {
        items[index].setLength(0);
        items[index].append(item);

        itemEnabled[index] = true;

        if (enabled) {
            layout();
        }
    }

    /**
     * Leaves the selection alone, so a disabled item can stay selected.
     */
    public void setItemEnabled(int index, boolean enabled) {
        itemEnabled[index] = enabled;

        dirty = true;
    }

    public void layout() {
        int y;   // The current y position of MenuItem text.
        int requiredWidth;
        int requiredHeight;

        // Default the requiredWidth and requiredHeight to 0;
        requiredWidth = 0;
        requiredHeight = 0;

        // Top and bottom border sizes are inserted in the total, as well as title.
        requiredHeight = (items.length + 1) * font.getLineHeight()
                + (BorderFrame.tileSize << 1) + BorderFrame.tileSize;

        // Centered using the height before it is rounded to tiles.
        offsetY = (canvasHeight - requiredHeight) >> 1;

        // Holds current y position.
        y = offsetY + BorderFrame.tileSize;

        // Measure the title.
        titleWidth = font.measure(title);

        // Horizontally center the title and set the y position.
        titleX = (canvasWidth - titleWidth) >> 1;
        titleY = y;
        y += font.getLineHeight();

        // Track the width of the menu.
        requiredWidth = titleWidth;

        // Measure each menu item and store its position.
        for (int i = 0; i < items.length; i++) {
            itemWidth[i] = font.measure(items[i]);
            itemX[i] = (canvasWidth - itemWidth[i]) >> 1;
            itemY[i] = y;

            // All lines share the same height.
            y += font.getLineHeight();

            // Keep the widest item.
            if (itemWidth[i] > requiredWidth) {
                requiredWidth = itemWidth[i];
            }
        }

        // Determine the required menu width.
        requiredWidth += (BorderFrame.tileSize << 2) + 2;

        // Pad the width to a multiple of the tile size.
        requiredWidth = (requiredWidth / BorderFrame.tileSize) * BorderFrame.tileSize;

        // Pad the height to a multiple of the tile size.
        requiredHeight = (requiredHeight / BorderFrame.tileSize) * BorderFrame.tileSize;

        width = requiredWidth;
        height = requiredHeight;
        // Items and title are centered on the canvas individually, not on the frame's left edge.
        offsetX = (canvasWidth - width) >> 1;

        dirty = true;
    }

    public void selectPrevious() {
        boolean validElement = false;
        int tries = 0;

        // Looking for the next enabled item, once round the list at most.
        do {
            if (selectedIndex > baseIndex) {
                selectedIndex--;
            } else {
                selectedIndex = items.length - 1;
            }

            // Breaks from loop if the selectedIndex item is enabled.
            if (itemEnabled[selectedIndex]) {
                validElement = true;
            }
        } while (!validElement && ++tries < items.length);

        dirty = true;
    }

    public void selectNext() {
        boolean validElement = false;
        int tries = 0;

        // Looking for the next enabled item, once round the list at most.
        do {
            if (selectedIndex < items.length - 1) {
                selectedIndex++;
            } else {
                selectedIndex = baseIndex;
            }

            // Breaks from loop if the selectedIndex item is enabled.
            if (itemEnabled[selectedIndex]) {
                validElement = true;
            }
        } while (!validElement && ++tries < items.length);

        dirty = true;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void paintMenu(Graphics g) {
        // paintBorder clears dirty, so the menu paints once per change.
        if (!dirty) {
            return;
        }

        // Clear the menu area.
        g.fillRect(offsetX, offsetY, width, height);

        // Paint menu border.
        paintBorder(g);

        // Draw the title in red.
        font.setHighlightColor(titleColor);
        font.drawLeft(g, title, titleX, titleY);

        // Draw the list items.
        for (int i = 0; i < items.length; i++) {
            // Clears the item cell, one pixel larger than the text, to erase the old highlight.
            g.setColor(0x00FFFFFF);
            g.fillRect(itemX[i], itemY[i], itemWidth[i] + 1, font.getLineHeight() + 1);

            // Highlight colors only show when the font was built with highlight on.
            if (i != selectedIndex) {
                font.setHighlightColor(inactiveColor);
            } else {
                font.setHighlightColor(activeColor);
            }

            // Disabled overrides the selected color.
            if (!itemEnabled[i]) {
                font.setHighlightColor(disabledColor);
            }

            font.drawLeft(g, items[i], itemX[i], itemY[i]);
        }

        g.setColor(activeColor);

        // Draw a line below the currently selected menu item.
        int lineY = itemY[selectedIndex] + font.getLineHeight();
        // drawText leaves the clip on its last glyph, so it is reset before drawing the underline.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.drawLine(itemX[selectedIndex], lineY,
                itemX[selectedIndex] + itemWidth[selectedIndex], lineY);
    }
}
