import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Resources by id. An id is (file << 16) | entry and names the classpath file
 * "/res/<file>/<entry><ext>": ".anim" animation descriptors, ".png" images, ".bin" data and
 * ".mid" music.
 */
public final class ResourceLoader {

    // Animation data already read, by id
    private static Hashtable animations = new Hashtable();

    private ResourceLoader() {
    }

    /**
     * The animation data of id, to build an Animation from. Id -1 and a missing resource give
     * null (an empty animation). With cache set, the data is read once and shared.
     */
    public static Object load(int id, boolean cache) {
        if (id == -1) {
            return null;
        }
        Integer key = new Integer(id);
        // A cached entry is returned even when cache is false.
        Animation data = (Animation) animations.get(key);
        if (data == null) {
            String[] lines = readLines(path(id, ".anim"));
            // A missing file and a file of only blank or '#' lines both count as empty.
            if (lines.length == 0) {
                return null;
            }
            data = Animation.parse(lines);
            // Without cache, each call parses again and gives a new object.
            if (cache) {
                animations.put(key, data);
            }
        }
        return data;
    }

    /** The image of id; IOException if there is none. */
    public static ImageData loadImage(int id) throws IOException {
        byte[] data = readFile(path(id, ".png"));
        // readFile gives null both for a missing file and for a read error.
        if (data == null) {
            throw new IOException("missing image " + id);
        }
        return new ImageData(Image.createImage(data, 0, data.length));
    }

    /** The classpath file of resource id with this extension. */
    static String path(int id, String ext) {
        // Example: id 0x00110003 gives "/res/17/3" plus ext. The unsigned shift keeps the file
        // part non-negative when the top bit is set.
        return "/res/" + (id >>> 16) + "/" + (id & 0xFFFF) + ext;
    }

    /** All bytes of a classpath file, or null if it is missing. */
    static byte[] readFile(String path) {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            // read gives -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * The lines of a UTF-8 text file without line ends, skipping empty lines and lines that
     * start with '#'. A missing file has no lines.
     */
    static String[] readLines(String path) {
        Vector lines = new Vector();
        byte[] data = readFile(path);
        if (data != null) {
            String text;
            try {
                text = new String(data, "UTF-8");
            } catch (IOException ex) {
                // Falls back to the platform's default charset if UTF-8 is unsupported.
                text = new String(data);
            }
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                // Drops the CR of a CRLF line end.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                if (line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line);
                }
                // A final newline ends the loop without adding an empty line.
                start = end + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
