/**
 * A layer of the tile catalogue. Elements of tiles may be null.
 */
final class Layer {

    Tile[] tiles;

    Layer(Tile[] tiles) {
        this.tiles = tiles;
    }

    /** The tile a stage map writes as the given character, or null. */
    Tile find(char symbol) {
        // On duplicate symbols, the first tile in the array wins.
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] != null && tiles[i].symbol == symbol) {
                return tiles[i];
            }
        }
        return null;
    }
}
