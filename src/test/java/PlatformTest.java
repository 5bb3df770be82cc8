/*
 * Tests that records saved through Platform come back after an Emulator restart as GameScene and
 * Platform read them, and that toNumKey maps key codes to keypad digit codes. startGame runs once
 * before every test and brings the emulator past its first screens. Each test writes a record,
 * restarts and checks what the game loaded. All tests share one emulator and one record store, so
 * each test overwrites the record it reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 3: the saved records as GameScene reads them back after a restart, and the key mapping.
 * The game waits on its language screen meanwhile.
 */
public class PlatformTest {

    @BeforeClass
    public static void startGame() {
        Emulator.start(null);
        // Presses 53, then waits for screen 21; presses it again, then waits for screen 8.
        Emulator.key(53);
        Emulator.waitFor(21);
        Emulator.key(53);
        Emulator.waitFor(8);
    }

    /**
     * Writes each value as one byte, in argument order.
     */
    private static Record bytes(int... values) {
        Record r = Record.create();
        for (int v : values) {
            r.writeByte(v);
        }
        return r;
    }

    @Test
    public void progressIsReadBackInTheOrderSaveProgressWritesIt() {
        // The asserts show the first three ints are difficulty 3, max level 7 and current level 5.
        Record written = Record.create();
        written.writeBoolean(false);
        written.writeBoolean(true);
        written.writeInt(3);
        written.writeInt(7);
        written.writeInt(5);
        for (int i = 0; i < 12; i++) {
            written.writeByte(i % 2);
        }
        for (int i = 0; i < 20; i++) {
            written.writeInt(1000 * i + 1);
        }
        written.writeInt(123456);
        Platform.saveRecord("gamedata", written, 0);
        GameScene scene = Emulator.restart();
        assertEquals(7, scene.getMaxLevel());
        assertEquals(5, scene.getCurrentLevel());
        assertEquals(3, GameScene.getDifficulty());
        scene.saveProgress();
        // saveProgress must rewrite the same bytes, which proves the read order matches the write
        // order.
        assertArrayEquals(written.toByteArray(), Platform.loadRecord("gamedata").toByteArray());
    }

    @Test
    public void aShortProgressRecordResetsProgress() {
        // The record ends after two ints, so the read falls short: the game resets to level 1 and
        // difficulty 1 and deletes the record.
        Record cut = Record.create();
        cut.writeBoolean(false);
        cut.writeBoolean(false);
        cut.writeInt(2);
        cut.writeInt(9);
        Platform.saveRecord("gamedata", cut, 0);
        GameScene scene = Emulator.restart();
        assertEquals(1, scene.getMaxLevel());
        assertEquals(1, GameScene.getDifficulty());
        assertNull(Platform.loadRecord("gamedata"));
    }

    @Test
    public void settingsRecordsBringBackLanguageAndVibration() {
        Platform.setVibration(true);
        // One byte sets only the language, so vibration keeps its earlier true value.
        Platform.saveRecord("settings", bytes(1), 1);
        Emulator.restart();
        assertEquals(1, Platform.currentLanguage());
        assertEquals("Jouer", Platform.getString(AppCanvas.S_PLAY));
        assertTrue("a short record keeps what it did not reach", Platform.isVibrationOn());

        // Three bytes reach the vibration setting, so zero turns it off.
        Platform.saveRecord("settings", bytes(0, 0, 0), 1);
        Emulator.restart();
        assertEquals("Play", Platform.getString(AppCanvas.S_PLAY));
        assertFalse(Platform.isVibrationOn());
    }

    @Test
    public void keysMapToPhoneDigits() {
        for (int k = 48; k <= 57; k++) {
            assertEquals(k, Platform.toNumKey(k));
        }
        // The five actions map to keypad digits 2, 4, 5, 6 and 8.
        int[] actions = {Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN};
        int[] digits = {50, 52, 53, 54, 56};
        for (int i = 0; i < actions.length; i++) {
            int code = AppCanvas.instance.getKeyCode(actions[i]);
            assertEquals(digits[i], Platform.toNumKey(code));
        }
        // A negative code with no digit gives 0.
        assertEquals(0, Platform.toNumKey(-6));
    }
}
