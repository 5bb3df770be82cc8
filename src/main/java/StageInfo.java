import java.io.IOException;
import java.util.Vector;

/**
 * One stage of a level, read from a text resource "/res/17/n.stage". Lines (';' = comment):
 * <pre>
 * start x y direction          start cell and direction (0 up, 1 down, 2 right, 3 left)
 * goal n                        cells to collect (read on the level's first stage)
 * bonus 1 n                     the level has bonus stage n (1-based, first stage only)
 * helpers cells direction speed delay range config path skill
 * limits time moves low mid high
 * exit x y [x y ...]            exit cell (first stage), then extra target holes
 * zone x y [x y ...]            highlighted cells
 * gate group x y open           a gate (open 1 = starts open)
 * switch group x y              a switch toggling the gates of its group
 * map                           then the grid rows, one character per cell (LayerSet layer 0)
 * </pre>
 */
final class StageInfo {

    byte[] startPos = new byte[2];
    int startDirection;
    int targetCount;
    int timeLimit;
    int moveLimit;
    int scoreLow;
    int scoreMid;
    int scoreHigh;
    boolean hasBonus;
    int bonusIndex;
    boolean hasHelpers;
    int helperCells;
    int helperDirection;
    int helperSpeed;
    int helperDelay;
    int helperRange;
    int helperConfig;
    int helperPath;
    int helperSkill;
    StageEntry[] entries;

    /**
     * Entries keep the order of their lines in the file; unknown lines are skipped.
     */
    StageInfo(int id, TileSet tileSet, LayerSet layers) throws IOException {
        String[] lines = LevelData.readLines(id, ".stage");
        Vector found = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // The grid size comes from LevelData.layerParams[0], columns then rows, and the next
            // rows lines are the rows.
            if (line.equals("map")) {
                int[] params = LevelData.layerParams[0];
                int columns = params[0];
                int rows = params[1];
                Tile[] tiles = new Tile[columns * rows];
                for (int y = 0; y < rows; y++) {
                    // Fewer lines than rows, or a row shorter than columns, throws an
                    // out-of-bounds exception.
                    String row = lines[i + 1 + y];
                    for (int x = 0; x < columns; x++) {
                        // Each character is looked up in layer 0; TileEntry reads a null tile as
                        // floor.
                        tiles[y * columns + x] = layers.layers[0].find(row.charAt(x));
                    }
                }
                found.addElement(new StageEntry(3, new TileEntry(tiles)));
                // Skips the grid rows so they are not read as commands; the loop's i++ then moves
                // past the last row.
                i += rows;
                continue;
            }
            // Parsed before the keyword is checked, for every line except map.
            int[] v = LevelData.numbers(line);
            // Keywords match only with a trailing space, so a bare "goal" is ignored.
            if (line.startsWith("start ")) {
                // The casts narrow to a byte, so coordinates above 127 turn negative.
                startPos[0] = (byte) v[0];
                startPos[1] = (byte) v[1];
                startDirection = v[2];
            } else if (line.startsWith("goal ")) {
                targetCount = v[0];
            } else if (line.startsWith("bonus ")) {
                // The first number is only a flag; bonusIndex is the 1-based stage.
                hasBonus = v[0] != 0;
                bonusIndex = v[1];
            } else if (line.startsWith("helpers ")) {
                hasHelpers = true;
                helperCells = v[0];
                helperDirection = v[1];
                helperSpeed = v[2];
                helperDelay = v[3];
                helperRange = v[4];
                helperConfig = v[5];
                helperPath = v[6];
                helperSkill = v[7];
            } else if (line.startsWith("limits ")) {
                timeLimit = v[0];
                moveLimit = v[1];
                scoreLow = v[2];
                scoreMid = v[3];
                scoreHigh = v[4];
            } else if (line.startsWith("exit ")) {
                // The first pair is the exit cell; the numbers after it become the extra target
                // holes.
                found.addElement(new StageEntry(2, new TargetEntry(v[0], v[1], pairs(v, 2))));
            } else if (line.startsWith("zone ")) {
                found.addElement(new StageEntry(1, new ZoneEntry(pairs(v, 0))));
            } else if (line.startsWith("gate ")) {
                // Packs open, group, y and x into one byte each. Example: "gate 2 5 7 1" gives
                // 0x01020705.
                found.addElement(new StageEntry(0,
                        new LinkEntry(v[3] << 24 | v[0] << 16 | v[2] << 8 | v[1])));
            } else if (line.startsWith("switch ")) {
                // Example: "switch 3 4 6" (group 3, x 4, y 6) gives 0x030604.
                found.addElement(new StageEntry(4, new SwitchEntry(v[0] << 16 | v[2] << 8 | v[1])));
            }
        }
        entries = new StageEntry[found.size()];
        found.copyInto(entries);
    }

    /** The numbers from index first on, as bytes. */
    private static byte[] pairs(int[] v, int first) {
        // An odd count leaves a lone last byte.
        byte[] cells = new byte[v.length - first];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = (byte) v[first + i];
        }
        return cells;
    }
}
