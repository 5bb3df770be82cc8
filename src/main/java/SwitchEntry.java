/**
 * A switch: value = (group << 16) | (y << 8) | x. Entering it toggles the gates of its group.
 */
final class SwitchEntry {

    /**
     * Example: group 3 at x 4, y 6 is 0x030604.
     */
    final int value;

    SwitchEntry(int value) {
        this.value = value;
    }
}
