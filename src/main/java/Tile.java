/**
 * One tile of a layer: the cell code a stage cell showing it starts with, and its frame in the
 * TileSet.
 */
final class Tile {

    /** Character that stands for this tile in a stage map. */
    final char symbol;

    /** Initial cell code (see LevelMap). */
    final int code;

    /** Frame in the TileSet. */
    final int frame;

    /** Placeholder colour of the frame, set by load. */
    int colour;

    /**
     * colour stays 0 until load is called.
     */
    Tile(char symbol, int code, int frame) {
        this.symbol = symbol;
        this.code = code;
        this.frame = frame;
    }

    /** Resolves the frame in the tile bank. */
    void load(TileSet tileSet) {
        // The modulo wraps large frames: with 19 colours, frame 19 gets colour 0. A negative frame
        // throws.
        colour = tileSet.colours[frame % tileSet.colours.length];
    }
}
