/**
 * Plain holder for bounds, grid row and column, and visible and enabled flags.
 */
public class Layout {
    public int left, right, top, bottom;
    public int row, column;

    public boolean visible;

    public boolean enabled;
}
