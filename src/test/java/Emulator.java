import static org.junit.Assert.fail;

import java.awt.Graphics2D;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * DCCoil run once per test JVM in MicroEmulator's Headless mode, driven as a user drives it.
 * Failures inside the program (exceptions MicroEmulator prints from paint, uncaught ones of its
 * threads) are collected and fail the next wait.
 */
final class Emulator {

    /**
     * Filled from the stderr tee and the uncaught-exception handler; check fails on any entry.
     */
    static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    /** URLs the program asked the device to open. */
    static final List<String> links = Collections.synchronizedList(new ArrayList<String>());

    /** Starts DCCoil on a fresh in-memory record store, with the JAD under src/test/resources or none. */
    static void start(String jad) {
        final PrintStream err = System.err;
        // Tees System.err. Every byte still reaches the old stream, and a stack trace printed from
        // paint is recorded by its first line.
        System.setErr(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();
            private String header = "";

            public void write(int b) {
                err.write(b);
                // Bytes are gathered a line at a time, each taken as one char.
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                String s = line.toString();
                line.setLength(0);
                // A stack frame through DisplayAccessor.paint means the exception was thrown while
                // painting; header is that exception's message line.
                if (s.contains("DisplayAccessor.paint")) {
                    errors.add("paint: " + header);
                } else if (!s.startsWith("\t") && !s.startsWith("Caused by")) {
                    header = s;
                }
            }
        }, true));
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(t.getName() + ": " + e));
        Message.addListener((level, title, text, e) -> links.add(text));
        // A 240x320 screen, as the taps and shown() assume. Records are kept in memory, so each
        // start begins without saved data.
        List<String> args = new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320",
                "--usesystemclassloader", "--rms", "memory"));
        if (jad != null) {
            args.add("--propertiesjad");
            args.add("src/test/resources/" + jad);
        }
        args.add("DCCoil");
        Headless.main(args.toArray(new String[0]));
        // The first splash is screen 20, where toMainMenu begins.
        waitFor(20);
    }

    /** From the first splash to the main menu: skips both splashes, picks language and sound rows. */
    static String toMainMenu(int language, int sound) {
        key(53);
        waitFor(21);
        key(53);
        waitFor(8);
        choose(language);
        waitFor(7);
        choose(sound);
        return waitFor(0);
    }

    /** A restart of the game: a new GameScene reading the record stores the running one wrote. */
    static GameScene restart() {
        BitmapFont[] f = Menu.defaultFonts;
        return new GameScene(DCCoil.instance, f[0], f[1], f[2]);
    }

    /**
     * Presses and releases each key (MIDP key codes), a few frames apart. A softkey (-6 left,
     * -7 right) is pressed once the screen shows it.
     */
    static void key(int... keys) {
        for (int k : keys) {
            long end = System.currentTimeMillis() + 10000;
            // -5 - k softkeys must be shown: 1 for -6, 2 for -7. Gives up after 10 s.
            while ((k == -6 || k == -7) && Platform.softkeyCount < -5 - k) {
                if (System.currentTimeMillis() > end) {
                    fail("no softkey " + k + " on screen " + AppCanvas.instance.cur);
                }
                sleep(20);
            }
            AppCanvas.instance.keyPressed(k);
            AppCanvas.instance.keyReleased(k);
            // Lets the frame thread take this key before the next one comes.
            sleep(150);
        }
    }

    /** Moves down the current menu n rows and chooses that row. */
    static void choose(int n) {
        for (int i = 0; i < n; i++) {
            key(56);
        }
        key(53);
    }

    /** A phone call: the canvas is hidden and shown again (a game in play pauses). */
    static void interrupt() {
        AppCanvas.instance.hideNotify();
        AppCanvas.instance.showNotify();
    }

    /** Pauses the game in play by an interruption and quits the level, which leads to screen to. */
    static void quitLevel(int to) {
        interrupt();
        waitFor(10);
        choose(5);
        waitFor(12);
        choose(0);
        waitFor(to);
    }

    static void tap(int x, int y) {
        AppCanvas.instance.pointerPressed(x, y);
        AppCanvas.instance.pointerReleased(x, y);
    }

    /**
     * Waits until screen id is up and, painted through AppCanvas, shows all of texts; returns
     * what it shows, its strings joined by spaces (so wrapped lines read as their text). Fails on
     * timeout or on any error of the program so far.
     */
    static String waitFor(int id, String... texts) {
        long end = System.currentTimeMillis() + 15000;
        String shown = null;
        while (true) {
            check();
            if (AppCanvas.instance != null && AppCanvas.instance.cur == id) {
                if (shown == null) {
                    // The first time the screen is seen, waits 300 ms for it to finish coming up
                    // before reading it.
                    sleep(300);
                }
                shown = shown();
                // With no texts, any paint of screen id ends the wait.
                if (Arrays.stream(texts).allMatch(shown::contains)) {
                    return shown;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("screen " + id + " with " + Arrays.toString(texts) + " expected, on "
                        + (AppCanvas.instance == null ? -1 : AppCanvas.instance.cur) + " showing: " + shown);
            }
            sleep(50);
        }
    }

    /** Paints the current screen on the event thread (between real paints) and returns its strings. */
    static String shown() {
        final List<String> out = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs this paint on the event thread, so it does not run alongside
        // MicroEmulator's own paints.
        Display.getDisplay(DCCoil.instance).callSerially(() -> {
            try {
                J2SEMutableImage image = new J2SEMutableImage(240, 320);
                Graphics2D g = (Graphics2D) image.getImage().getGraphics();
                g.setClip(0, 0, 240, 320);
                AppCanvas.instance.paint(new J2SEDisplayGraphics(g, image) {
                    public void drawString(String s, int x, int y, int anchor) {
                        out.add(s);
                        super.drawString(s, x, y, anchor);
                    }
                });
            } catch (Throwable e) {
                // Whatever paint throws becomes a program error, reported by the check below.
                errors.add("paint of screen " + AppCanvas.instance.cur + ": " + e);
            } finally {
                done.countDown();
            }
        });
        try {
            // Goes on after 10 s even if the paint has not finished.
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        check();
        return String.join(" ", out);
    }

    /** Fails on the errors collected so far. */
    static void check() {
        if (!errors.isEmpty()) {
            fail("program error: " + errors);
        }
    }

    /** Waits until the MIDlet has ended (MicroEmulator runs its launcher again). */
    static void waitForEnd() {
        long end = System.currentTimeMillis() + 15000;
        // DCCoil has ended once MicroEmulator's current MIDlet is something else.
        while (MIDletBridge.getCurrentMIDlet() instanceof DCCoil) {
            check();
            if (System.currentTimeMillis() > end) {
                fail("DCCoil still running on screen " + AppCanvas.instance.cur);
            }
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
