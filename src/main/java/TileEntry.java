/**
 * The stage grid: tiles of layer 0, row-major columns * rows; null = floor.
 */
final class TileEntry {

    /**
     * Cell (x, y) is at y * columns + x. The array is kept as given.
     */
    final Tile[] tiles;

    TileEntry(Tile[] tiles) {
        this.tiles = tiles;
    }
}
