import org.junit.Test;

/**
 * Issue 3: the screens of a game draw through AppCanvas (Emulator.waitFor paints each one):
 * difficulty, play, pause and its pages, level select. Hiding the game pauses it; quitting a
 * challenge leads back to its difficulty menu, quitting a classic game to the level select.
 */
public class PlayScreensTest {

    @Test
    public void gameScreensDrawAndLeadWhereTheyShould() {
        Emulator.start(null);
        Emulator.toMainMenu(0, 1);
        Emulator.choose(1);
        Emulator.waitFor(1, "Difficulty", "Easy", "Normal", "Hard", "Expert");
        Emulator.choose(2);
        Emulator.waitFor(28, "Pause");
        // Hiding the game while playing opens the pause screen.
        Emulator.interrupt();
        Emulator.waitFor(10, "Resume", "Restart level", "Help", "Quit level");
        Emulator.choose(4);
        Emulator.waitFor(11, Platform.getString(16));
        Emulator.key(-6);
        Emulator.waitFor(10);
        Emulator.choose(3);
        Emulator.waitFor(13, "Restart this level?");
        Emulator.choose(1);
        // Confirming a restart comes back to the pause screen.
        Emulator.waitFor(10);
        Emulator.key(-7);
        Emulator.waitFor(28);
        Emulator.interrupt();
        Emulator.waitFor(10);
        Emulator.choose(5);
        Emulator.waitFor(12, "Quit this level?");
        // This game started as a challenge, so quitting returns to its difficulty menu.
        Emulator.choose(0);
        Emulator.waitFor(1);
        Emulator.key(-7);
        Emulator.waitFor(0);
        Emulator.key(50);
        Emulator.choose(0);
        Emulator.waitFor(28);
        Emulator.quitLevel(37);
        Emulator.key(-7);
        Emulator.waitFor(0);
    }
}
