import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 4 with the optional JAD properties (src/test/resources/features.jad): the info page at
 * start, from the menu and on the way out; the unlock key sequence; More Games with its links.
 */
public class JadTest {

    @Test
    public void infoPageUnlockAndMoreGames() {
        Emulator.start("features.jad");
        Emulator.key(53);
        Emulator.waitFor(21);
        Emulator.key(53);
        Emulator.waitFor(8);
        Emulator.choose(0);
        Emulator.waitFor(7);
        Emulator.choose(0);
        // Info options 2 and 3: the page at start (25, 35) and once more before the menu (26).
        Emulator.waitFor(25, "News", "Info page text", "Continue", "Touch mode");
        Emulator.choose(0);
        Emulator.waitFor(35);
        Emulator.key(53);
        Emulator.waitFor(26);
        Emulator.key(53);
        Emulator.waitFor(0, "News", "More games");

        // The unlock key sequence, typed on the main menu.
        Emulator.key(55, 56, 54, 51, 50, 50, 52, 51, 50, 56);
        Emulator.waitFor(0, "All levels unlocked!");
        Emulator.key(-7);
        Emulator.waitFor(16);
        Emulator.key(53);
        Emulator.waitFor(0);

        // Links a, nolink and b; DCHOC-GMG-2 drops b. The nolink page explains, Visit opens a.
        Emulator.choose(1);
        Emulator.waitFor(24, "Discover our other games.", "Visit");
        // Two pages: a and nolink.
        assertEquals(2, MoreGames.pageCount);
        // Right to the nolink page, then its left softkey.
        Emulator.key(54, -6);
        Emulator.waitFor(24, "This game is not available here.");
        Emulator.key(-6);
        Emulator.waitFor(24, "Visit");
        Emulator.key(-7);
        Emulator.waitFor(0);
        // Neither the nolink page nor leaving More Games opens a link.
        assertTrue(Emulator.links.isEmpty());
        Emulator.choose(0);
        Emulator.waitFor(24, "Visit");
        Emulator.key(-6);
        Emulator.waitFor(0);
        assertEquals(1, Emulator.links.size());
        // The opened text ends with link a and the parameters added to it.
        assertTrue(Emulator.links.get(0).endsWith(" http://example.com/a&aid=4&clk=0&car=acme&lng=en"));

        // The info page from the menu; its choice switches to touch mode, whose help differs.
        Emulator.key(50, 50, 50, 50, 53);
        Emulator.waitFor(27);
        Emulator.choose(1);
        Emulator.waitFor(0);
        Emulator.choose(6);
        Emulator.waitFor(3, "Tap a cell next to the coil to move it.");
        Emulator.key(-6);
        Emulator.waitFor(0);

        // The way out: More Games, the info page (option 5), then the MIDlet ends.
        Emulator.choose(8);
        Emulator.waitFor(16);
        // Up, then 5, confirms the exit; More Games (23) comes next.
        Emulator.key(50, 53);
        Emulator.waitFor(23);
        Emulator.key(-7);
        Emulator.waitFor(29, "Info page text");
        // Its first row ends the MIDlet.
        Emulator.choose(0);
        Emulator.waitForEnd();
    }
}
