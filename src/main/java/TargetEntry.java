/**
 * The exit cell (x, y) of the level (only block 0's first one counts) and extra target holes:
 * cells = x, y pairs.
 */
final class TargetEntry {

    final int x;

    final int y;

    /**
     * Holds only the pairs after the exit cell; empty for a lone exit.
     */
    final byte[] cells;

    TargetEntry(int x, int y, byte[] cells) {
        this.x = x;
        this.y = y;
        this.cells = cells;
    }
}
