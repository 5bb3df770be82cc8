import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Issue 4: a first start runs the splashes, asks the language and the sound, and shows the main menu. */
public class StartTest {

    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() {
        Emulator.start(null);
        Emulator.key(53);
        Emulator.waitFor(21);
        // A tap passes the splash just as the key press does.
        Emulator.tap(120, 100);
        Emulator.waitFor(8, "English", "Français");
        Emulator.choose(1);
        Emulator.waitFor(7, "Activer le son ?", "Oui", "Non");
        // Declining sound leaves the volume at 0.
        Emulator.choose(1);
        String menu = Emulator.waitFor(0, "Jouer", "Défi", "Options", "Records", "Aide", "À propos", "Quitter");
        assertFalse("nothing to continue on a first start", menu.contains("Continuer"));
        assertEquals(1, Platform.currentLanguage());
        assertEquals(0, Platform.getVolume());
        Emulator.key(55, 56, 54, 51, 50, 50, 52, 51, 50, 56);
        assertFalse("no unlock without DCCoil-Unlock", Emulator.shown().contains("Tous les niveaux"));

        // After a restart the chosen language comes back and is not asked again.
        Platform.setLanguage("en");
        GameScene again = Emulator.restart();
        assertEquals(1, Platform.currentLanguage());
        assertFalse(again.isCommandEnabled(39));
    }
}
