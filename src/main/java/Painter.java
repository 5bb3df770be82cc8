import javax.microedition.lcdui.Graphics;

/**
 * The shared drawing state (Platform.getPainter()). The framework hands it the Graphics of each
 * paint; animations and fades draw through it. A colour with alpha below 255 is drawn
 * translucent with drawRGB, because MIDP 2.0 fills are always opaque.
 */
public final class Painter {

    /** The Graphics drawn into; set by setGraphics before each paint. */
    Graphics graphics;

    private int color = 0xFF000000;

    // Pixels of the last translucent fill, reused while size and colour stay the same
    private int[] pixels;
    private int pixelsColor;

    public void setGraphics(Graphics g) {
        graphics = g;
    }

    /** Clip to the whole screen, no translation, opaque black. */
    public void reset() {
        // Undoes any translation left from earlier drawing, so that the clip below is in screen
        // coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, Platform.screenWidth(), Platform.screenHeight());
        setColor(0);
    }

    /** An opaque colour, 0xRRGGBB. */
    public void setColor(int rgb) {
        setArgbColor(0xFF000000 | rgb);
    }

    /** A colour with alpha, 0xAARRGGBB. */
    public void setArgbColor(int argb) {
        color = argb;
        // Graphics only gets the RGB part; the alpha stays in color, where fillRect reads it.
        graphics.setColor(argb & 0xFFFFFF);
    }

    public void fillRect(int x, int y, int w, int h) {
        int alpha = color >>> 24;
        if (alpha == 0xFF) {
            // The colour is set again because other code may have drawn on graphics directly since
            // setArgbColor.
            graphics.setColor(color & 0xFFFFFF);
            graphics.fillRect(x, y, w, h);
        } else if (alpha != 0 && w > 0 && h > 0) {
            // The buffer is only compared by pixel count and colour, so a 10x20 fill can reuse the
            // pixels of a 20x10 one. That is harmless because every pixel has the same value.
            if (pixels == null || pixels.length != w * h || pixelsColor != color) {
                pixels = new int[w * h];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = color;
                }
                pixelsColor = color;
            }
            // processAlpha true makes drawRGB blend by the alpha byte of each pixel.
            graphics.drawRGB(pixels, 0, w, x, y, w, h, true);
        }
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public int getClipX() {
        return graphics.getClipX();
    }

    public int getClipY() {
        return graphics.getClipY();
    }

    public int getClipWidth() {
        return graphics.getClipWidth();
    }

    public int getClipHeight() {
        return graphics.getClipHeight();
    }
}
