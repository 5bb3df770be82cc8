import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the game fonts, the GameScene and the canvas that runs it, applies a
 * language when GameScene chooses one, and ends when the exit screen closes.
 */
public class DCCoil extends MIDlet {

    /** The running MIDlet (Platform reads its properties and display through it). */
    public static DCCoil instance;

    private AppCanvas canvas;

    public DCCoil() {
        instance = this;
    }

    /** First start: fonts, scene and canvas; a later start (after a pause) shows the canvas again. */
    protected void startApp() {
        // startApp runs again after a pause, so fonts, scene and canvas are built only on the
        // first start.
        if (canvas == null) {
            BitmapFont title = font(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0x000000);
            BitmapFont item = font(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0x000000);
            BitmapFont small = font(Font.STYLE_BOLD, Font.SIZE_SMALL, 0xFF0000);
            // The title font also serves as the third menu font.
            Menu.defaultFonts = new BitmapFont[] { title, item, title };
            canvas = new AppCanvas(this);
            GameScene scene = new GameScene(this, title, item, small);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start(scene);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /** The canvas is hidden while paused; its hideNotify stops the sound. */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
        Platform.stopSound();
    }

    /** Switches the strings to language number index of Platform.languages(). */
    public void applyLanguage(int index) {
        // Column 1 of the chosen row is what Platform takes; index must lie within
        // Platform.languages().
        Platform.setLanguage(Platform.languages()[index][1]);
    }

    /** Ends the MIDlet (the exit screen has closed). */
    void exit() {
        // destroyApp runs first so the canvas and the sound stop before the MIDlet reports itself
        // destroyed.
        destroyApp(true);
        notifyDestroyed();
    }

    private static BitmapFont font(int style, int size, int color) {
        try {
            return new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, style, size), color, -1);
        } catch (IOException e) {
            // On failure the font is null, and the menus get no font for that slot.
            return null;
        }
    }
}
