import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * The level tables: which stage resource each classic level, bonus stage and challenge uses, and
 * the grid geometry of tile layer 0. Also reads the plain text files the level classes load.
 */
final class LevelData {

    /**
     * Stage resource ids, -1 = none. Classic level L (1..16), slot s (0..2) is entry
     * (L - 1) * 3 + s; bonus stage n (1-based StageInfo.bonusIndex) is entry 48 + n - 1.
     */
    static final int[] stages = {
        1114112, 1114113, 1114114, // level 1
        1114115, 1114116, 1114117, // level 2
        1114118, 1114119, 1114120, // level 3
        1114121, 1114122, 1114123, // level 4
        1114124, 1114125, 1114126, // level 5
        1114127, 1114128, 1114129, // level 6
        1114130, 1114131, 1114132, // level 7
        1114133, 1114134, 1114135, // level 8
        1114136, 1114137, 1114138, // level 9
        1114139, 1114140, 1114141, // level 10
        1114142, 1114143, 1114144, // level 11
        1114145, 1114146, 1114147, // level 12
        1114148, 1114149, 1114150, // level 13
        1114151, 1114152, 1114153, // level 14
        1114154, 1114155, 1114156, // level 15
        1114157, 1114158, 1114159, // level 16
        1114160, 1114161, 1114162, 1114163 // bonus stages 1..4
    };

    /** One stage per difficulty: 0 easy, 1 normal, 2 hard, 3 expert. */
    static final int[] challenges = {
        1114172, 1114173, 1114174, 1114175
    };

    /** Geometry of tile layer 0: { columns, rows, cellWidth, cellHeight }. */
    static final int[][] layerParams = {
        { 14, 16, 16, 16 }
    };

    private LevelData() {
    }

    /** The lines of a text resource "/res/pack/entry.ext", without blank and ';' comment lines. */
    static String[] readLines(int id, String ext) throws IOException {
        // The high 16 bits of the id pick the pack folder and the low 16 bits pick the entry. For
        // example, 1114112 is pack 17, entry 0, which gives "/res/17/0" plus ext.
        String path = "/res/" + (id >>> 16) + "/" + (id & 0xFFFF) + ext;
        InputStream in = LevelData.class.getResourceAsStream(path);
        // A missing resource is reported as an IOException whose message is the path.
        if (in == null) {
            throw new IOException(path);
        }
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            int c;
            do {
                c = in.read();
                // End of stream also ends a line, so a last line without a newline is still kept.
                if (c == '\n' || c == -1) {
                    String s = line.toString().trim();
                    // Trimming comes first, so indented ';' lines are skipped too.
                    if (s.length() > 0 && s.charAt(0) != ';') {
                        lines.addElement(s);
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
        } finally {
            in.close();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The space-separated numbers of a line after its first word. */
    static int[] numbers(String line) {
        Vector words = new Vector();
        int start = -1;
        // The loop runs one index past the end so the last word is closed there. A run of spaces
        // or tabs counts as a single break.
        for (int i = 0; i <= line.length(); i++) {
            boolean space = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
            if (!space && start < 0) {
                start = i;
            } else if (space && start >= 0) {
                words.addElement(line.substring(start, i));
                start = -1;
            }
        }
        // The first word is skipped. A line must hold at least one word, or the array size becomes
        // negative. A word that is not a number throws NumberFormatException.
        int[] values = new int[words.size() - 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt((String) words.elementAt(i + 1));
        }
        return values;
    }
}
