/**
 * A cell on the grid with a direction: 0 up, 1 down, 2 right, 3 left (y grows downward).
 * x = y = -1 means no cell.
 */
public final class CursorPos {

    /**
     * x and y of -1 mark no cell; Helper skips such cells when it blocks the player's body.
     */
    public int x;

    public int y;

    public int direction;
}
