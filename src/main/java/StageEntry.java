/**
 * One feature of a stage: type 0 LinkEntry (gate), 1 ZoneEntry, 2 TargetEntry (exit), 3 TileEntry
 * (the grid), 4 SwitchEntry.
 */
final class StageEntry {

    final int type;

    /**
     * The entry object for type; readers cast it by type.
     */
    final Object data;

    StageEntry(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
