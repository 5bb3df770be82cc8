/**
 * A rectangle: position and size. Animation hit areas use it, relative to the draw anchor.
 */
public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * The values are stored as given, with no range check; negative sizes included.
     */
    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
