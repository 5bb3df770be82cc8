/**
 * A highlighted area shown until the first retry: cells = x, y pairs.
 */
final class ZoneEntry {

    /**
     * The values come from byte casts, so coordinates above 127 are stored negative.
     */
    final byte[] cells;

    ZoneEntry(byte[] cells) {
        this.cells = cells;
    }
}
