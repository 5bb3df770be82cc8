/*
 * Visits the help, about and both records pages from the main menu, returning to the menu after
 * each, then cancels one exit and confirms another, after which the saved progress must exist.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 4: help, about and records pages from the main menu; exit asks, saves and ends the MIDlet. */
public class PagesTest {

    @Test
    public void pagesOpenAndCloseThenExitSavesAndEnds() throws Exception {
        Emulator.start(null);
        Emulator.toMainMenu(0, 1);
        Emulator.choose(4);
        // The help page must show strings 16 and 17 of the current language.
        Emulator.waitFor(3, Platform.getString(16), Platform.getString(17));
        Emulator.key(-6);
        Emulator.waitFor(0);
        Emulator.choose(5);
        Emulator.waitFor(2, "Version 1.0");
        Emulator.tap(120, 150);
        Emulator.waitFor(0);

        Emulator.choose(3);
        Emulator.waitFor(5, "Classic records", "Challenge records");
        Emulator.choose(0);
        Emulator.waitFor(22, "Classic records", "0");
        Emulator.key(-6);
        Emulator.waitFor(5);
        Emulator.choose(1);
        Emulator.waitFor(38, "Challenge records");
        Emulator.key(-6);
        Emulator.waitFor(5);
        Emulator.key(-7);
        Emulator.waitFor(0);

        Emulator.choose(6);
        Emulator.waitFor(16, "Exit the game?");
        // 5 alone returns to the menu; 2 then 5 ends the MIDlet.
        Emulator.key(53);
        Emulator.waitFor(0);
        Emulator.choose(6);
        Emulator.waitFor(16);
        Emulator.key(50, 53);
        Emulator.waitForEnd();
        Record saved = Platform.loadRecord("gamedata");
        assertNotNull("exit saves the progress", saved);
        // No level was played, so the saved first-run flag is still true.
        assertTrue("first run", saved.readBoolean());
    }
}
