import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text drawn in one colour with a MIDP system font. The glyph-sheet mode (image plus metrics)
 * has no art in this project, so such a font draws with the default system font instead.
 */
public final class BitmapFont {

    private final Font font;
    private final int color;

    /**
     * @param image glyph sheet (unused, there is no glyph art)
     * @param metrics glyph metrics (unused)
     * @param sys the system font to draw with, or null for the default font
     * @param color text colour, 0xRRGGBB
     * @param extra -1 with a system font, 0 with a glyph sheet (unused)
     */
    public BitmapFont(ImageData image, Object metrics, Font sys, int color, int extra) throws IOException {
        // A null system font falls back to the default, so getHeight and drawing always have a
        // font.
        this.font = sys != null ? sys : Font.getDefaultFont();
        this.color = color;
    }

    /** Line height. */
    public int getHeight() {
        return font.getHeight();
    }

    /** Width of s, for Menu's layout. */
    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /** Draws s at (x, y) with a standard lcdui anchor (e.g. 17 = HCENTER | TOP). */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        // Font and colour are set on every call, since other drawing on the same Graphics may
        // change them.
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
