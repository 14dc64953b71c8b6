/**
 * One board cell: its piece and the one kept for undo, its pixel position, its path overlay and
 * overlay frame, and its visited and redraw flags.
 */
public class Layout {
    public int piece, previousPiece, x, y;
    public int overlay, overlayFrame;

    public boolean visited;

    public boolean dirty;
}
