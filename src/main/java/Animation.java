import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An animation: frames, and sequences of frames with a duration each and a loop flag. The art
 * is missing, so each frame is a plain one-colour rectangle placed at an offset from the point
 * it is drawn at. The data comes from a text descriptor (ResourceLoader, ".anim"):
 * <pre>
 * frame &lt;width&gt; &lt;height&gt; &lt;offsetX&gt; &lt;offsetY&gt; &lt;rrggbb&gt;   one line per frame, index = order
 * seq &lt;loop 0|1&gt; &lt;frame&gt;:&lt;ms&gt; ...                   sequence 0, 1, ...
 * hit &lt;x&gt; &lt;y&gt; &lt;width&gt; &lt;height&gt;                     optional, relative to the draw point
 * </pre>
 * An animation without data is empty: it draws nothing, has size 0 and is finished.
 */
public final class Animation {

    // Frame data, shared with the cached descriptor and with attached animations
    private int[] frameWidths;
    private int[] frameHeights;
    private int[] offsetsX;
    private int[] offsetsY;
    private int[] colors;
    private int[][] sequences;
    private int[][] durations;
    private boolean[] loops;
    private Rect hitArea;

    // Play state
    private int sequence;
    private int position;
    private int timer;
    private boolean loop;
    private boolean loopSet;
    private boolean finished = true;

    /** An empty animation, later filled by attach. */
    public Animation() {
    }

    /** An animation of the data ResourceLoader.load returned (null gives an empty one). */
    public Animation(Object data) {
        // The loaded data is itself an Animation; attach hands this one its arrays by reference,
        // so every animation of one descriptor shares them.
        if (data != null) {
            ((Animation) data).attach(this);
        }
    }

    /** An animation of resource id, read without caching. */
    public Animation(int id) {
        this(ResourceLoader.load(id, false));
    }

    /** Builds the data of a descriptor (see the class comment). */
    static Animation parse(String[] lines) {
        // The first pass only counts, to size the arrays; the second fills them in order, so a
        // frame's index is its place among the frame lines.
        int frames = 0;
        int seqs = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("frame ")) {
                frames++;
            } else if (lines[i].startsWith("seq ")) {
                seqs++;
            }
        }
        Animation a = new Animation();
        a.frameWidths = new int[frames];
        a.frameHeights = new int[frames];
        a.offsetsX = new int[frames];
        a.offsetsY = new int[frames];
        a.colors = new int[frames];
        a.sequences = new int[seqs][];
        a.durations = new int[seqs][];
        a.loops = new boolean[seqs];
        frames = 0;
        seqs = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] t = tokens(lines[i]);
            if (t[0].equals("frame")) {
                a.frameWidths[frames] = Integer.parseInt(t[1]);
                a.frameHeights[frames] = Integer.parseInt(t[2]);
                a.offsetsX[frames] = Integer.parseInt(t[3]);
                a.offsetsY[frames] = Integer.parseInt(t[4]);
                // The colour is hex without a prefix: "ff8000" gives 0xFF8000.
                a.colors[frames] = Integer.parseInt(t[5], 16);
                frames++;
            } else if (t[0].equals("seq")) {
                a.loops[seqs] = t[1].equals("1");
                a.sequences[seqs] = new int[t.length - 2];
                a.durations[seqs] = new int[t.length - 2];
                for (int j = 2; j < t.length; j++) {
                    // Each entry is frame:ms, so "2:150" shows frame 2 for 150 ms; an entry with
                    // no colon makes substring throw.
                    int colon = t[j].indexOf(':');
                    a.sequences[seqs][j - 2] = Integer.parseInt(t[j].substring(0, colon));
                    a.durations[seqs][j - 2] = Integer.parseInt(t[j].substring(colon + 1));
                }
                seqs++;
            } else if (t[0].equals("hit")) {
                a.hitArea = new Rect(Integer.parseInt(t[1]), Integer.parseInt(t[2]),
                        Integer.parseInt(t[3]), Integer.parseInt(t[4]));
            }
        }
        // Selects sequence 0 with its loop flag, so a descriptor needs at least one seq line;
        // without one loops[0] throws.
        a.play(0);
        return a;
    }

    // The words of a line, split at spaces
    private static String[] tokens(String line) {
        Vector words = new Vector();
        int start = 0;
        // Runs of spaces yield no empty words: "seq  1 0:80" gives seq, 1 and 0:80.
        while (start < line.length()) {
            int end = line.indexOf(' ', start);
            if (end == -1) {
                end = line.length();
            }
            if (end > start) {
                words.addElement(line.substring(start, end));
            }
            start = end + 1;
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    /** Gives target this animation's frames, sequences and play settings, and restarts it. */
    public void attach(Animation target) {
        // Arrays and the hit Rect pass by reference; the position restarts at 0 while sequence and
        // loop settings carry over.
        target.frameWidths = frameWidths;
        target.frameHeights = frameHeights;
        target.offsetsX = offsetsX;
        target.offsetsY = offsetsY;
        target.colors = colors;
        target.sequences = sequences;
        target.durations = durations;
        target.loops = loops;
        target.hitArea = hitArea;
        target.sequence = sequence;
        target.loop = loop;
        target.loopSet = loopSet;
        target.setFrame(0);
    }

    /** Starts sequence seq from its first frame. */
    public void play(int seq) {
        sequence = seq;
        // Once setRange has fixed the loop flag, later plays keep it and ignore the data's flag.
        if (!loopSet) {
            loop = loops[seq];
        }
        setFrame(0);
    }

    /**
     * Plays sequence first from its first frame, looping or not as loop says (instead of the
     * data's flag). count is the number of sequences, 1 at every call.
     */
    public void setRange(int first, int count, boolean loop) {
        this.loop = loop;
        loopSet = true;
        play(first);
    }

    /** Jumps to frame i of the current sequence and plays on from there. */
    public void setFrame(int i) {
        // No bounds check: a position past the sequence's end shows nothing, as frame() returns -1
        // there.
        position = i;
        timer = 0;
        // An animation with no sequences stays finished, so update never reads durations.
        finished = sequences == null;
    }

    /** Number of frames of the current sequence. */
    public int frameCount() {
        return sequences == null ? 0 : sequences[sequence].length;
    }

    /** True once a sequence that does not loop has played out (and always when empty). */
    public boolean isFinished() {
        return finished;
    }

    /** Advances the animation by dt milliseconds. */
    public void update(int dt) {
        if (finished) {
            return;
        }
        timer += dt;
        int[] times = durations[sequence];
        // One call may pass several frames: durations 100, 100, 100 and a timer of 250 advance two
        // frames and leave 50.
        while (timer >= times[position]) {
            timer -= times[position];
            if (position + 1 < times.length) {
                position++;
            } else if (loop) {
                position = 0;
            } else {
                // A sequence that does not loop stops on its last frame, which keeps being drawn.
                finished = true;
                timer = 0;
                return;
            }
        }
    }

    // Index of the frame now shown, or -1 when there is none
    private int frame() {
        // Also -1 after release, which nulls sequences.
        if (sequences == null || position >= sequences[sequence].length) {
            return -1;
        }
        return sequences[sequence][position];
    }

    /** Draws the current frame at (x, y) on the Painter's Graphics. */
    public void draw(int x, int y) {
        // Uses the Graphics last set on the Painter, which AppCanvas.paint sets before each scene
        // call.
        drawAt(Platform.getPainter().graphics, x, y);
    }

    /** Draws the current frame at (x, y) on g. */
    public void drawAt(Graphics g, int x, int y) {
        int f = frame();
        if (f >= 0) {
            g.setColor(colors[f]);
            g.fillRect(x + offsetsX[f], y + offsetsY[f], frameWidths[f], frameHeights[f]);
        }
    }

    /** Width of the current frame. */
    public int getWidth() {
        int f = frame();
        return f < 0 ? 0 : frameWidths[f];
    }

    /** Height of the current frame. */
    public int getHeight() {
        int f = frame();
        return f < 0 ? 0 : frameHeights[f];
    }

    /** Width of the current frame's image; the same as getWidth, one image per frame. */
    public int getFrameWidth() {
        return getWidth();
    }

    /** Height of the current frame's image; the same as getHeight. */
    public int getFrameHeight() {
        return getHeight();
    }

    /** The touch area relative to the draw point, or null. */
    public Rect getHitArea() {
        return hitArea;
    }

    /** Drops the frames; the animation is empty afterwards. */
    public void release() {
        // Only this animation's sequences field is nulled; the shared arrays stay, so animations
        // attached from the same data keep playing.
        sequences = null;
        hitArea = null;
        finished = true;
    }
}
