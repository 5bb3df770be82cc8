/**
 * A gate: value = (open << 24) | (group << 16) | (y << 8) | x, open = 1 if it starts open.
 */
final class LinkEntry {

    /**
     * Packed as the class comment says: an open gate in group 2 at (3,5) is 0x01020503.
     */
    final int value;

    LinkEntry(int value) {
        this.value = value;
    }
}
