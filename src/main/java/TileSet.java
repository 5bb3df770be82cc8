/**
 * The tile graphics bank. Art is missing, so a frame is a placeholder colour.
 */
final class TileSet {

    /** Placeholder colour of each frame (0xRRGGBB). */
    final int[] colours = {
        0x30343C, // 0 floor
        0x8A6E4B, // 1 wall
        0xF2D43A, // 2 item
        0xF28C28, // 3 big item
        0x4FC3F7, // 4 chain piece
        0xE040FB, // 5 bonus
        0xA1887F, // 6 breakable block
        0x9E9E9E, // 7 pushable block
        0x050505, // 8 hole
        0x7C4DFF, // 9 warp
        0xB0BEC5, // 10 rail
        0x1A237E, // 11 target hole
        0xFF5252, // 12 switch
        0x5D4037, // 13 closed gate
        0x69F0AE, // 14 special cell
        0x455A64, // 15 closed exit
        0x6D4C41, // 16 helper nest
        0x00E676, // 17 open exit
        0xFFD740  // 18 key
    };

    /**
     * The table has 19 colours. Tile.load wraps frame numbers by its length, so adding colours
     * changes what frames past the old end show.
     */
    TileSet() {
    }
}
