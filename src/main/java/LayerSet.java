import java.io.IOException;
import java.util.Vector;

/**
 * The tile catalogue, read from a text resource: a line "layer" starts a layer, then one line
 * per tile: "symbol code frame". Layer 0 holds the tiles of the stage grids.
 */
final class LayerSet {

    Layer[] layers;

    LayerSet(int id, TileSet tileSet) throws IOException {
        String[] lines = LevelData.readLines(id, ".tiles");
        Vector found = new Vector();
        Vector tiles = null;
        // The loop runs one past the end, so the last layer is stored without a closing "layer"
        // line.
        for (int i = 0; i <= lines.length; i++) {
            if (i == lines.length || lines[i].equals("layer")) {
                if (tiles != null) {
                    Tile[] array = new Tile[tiles.size()];
                    tiles.copyInto(array);
                    found.addElement(new Layer(array));
                }
                // The file must start with "layer"; a tile line before it finds no vector to add
                // to.
                tiles = new Vector();
            } else {
                int[] values = LevelData.numbers(lines[i]);
                // The first character is the symbol; the two numbers become code and frame.
                tiles.addElement(new Tile(lines[i].charAt(0), values[0], values[1]));
            }
        }
        layers = new Layer[found.size()];
        found.copyInto(layers);
    }
}
