/*
 * Checks that sound, vibration and language changes in the options take effect at once, that reset
 * erases the saved progress, and that a restarted GameScene reads the stored options rather than
 * later in-memory changes.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Issues 3 and 4: sound, vibration, language and reset in the options apply and are kept after a restart. */
public class OptionsTest {

    @Test
    public void optionsApplyAndAreKeptAfterARestart() throws Exception {
        Emulator.start(null);
        Emulator.toMainMenu(0, 0);
        // The first Play starts level 1 at once and saves that the first run is over.
        Emulator.choose(0);
        Emulator.waitFor(28);
        Emulator.quitLevel(37);
        Emulator.key(-7);
        Emulator.waitFor(0, "Continue");

        // The device's vibrations, seen through a stand-in for MicroEmulator's device.
        Device device = DeviceFactory.getDevice();
        List<Object> vibrations = new ArrayList<>();
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        // Swaps DeviceFactory's private device for a proxy that forwards every call to the real
        // device and records the first argument of vibrate; it must be in place before the
        // vibration toggles below.
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                    }
                    return method.invoke(device, args);
                }));

        Emulator.choose(2);
        Emulator.waitFor(4, "Sound: On", "Vibration: On", "Language", "Reset progress");
        Emulator.choose(0);
        // Row 0 turns sound off; on row 1, three presses of 5 turn vibration off, on (one 200
        // pulse) and off again.
        Emulator.choose(1);
        Emulator.key(53, 53);
        Emulator.waitFor(4, "Sound: Off", "Vibration: Off");
        assertEquals(0, Platform.getVolume());
        assertFalse(Platform.isVibrationOn());
        assertEquals("one pulse, when vibration came on", asList(200), vibrations);

        Emulator.choose(1);
        Emulator.waitFor(9);
        Emulator.choose(1);
        Emulator.waitFor(4, "Son: Désactivé", "Vibreur: Désactivé");
        Emulator.choose(3);
        Emulator.waitFor(6, "Effacer toute la progression ?");
        Emulator.choose(0);
        Emulator.waitFor(4);
        Emulator.key(-7);
        // With the progress erased, the French main menu offers no Continue and the record is
        // gone.
        assertFalse(Emulator.waitFor(0, "Jouer").contains("Continuer"));
        assertNull(Platform.loadRecord("gamedata"));

        // These are unsaved in-memory changes; the restarted scene loads the stored options, so
        // the language stays 1 and vibration stays off.
        Platform.setLanguage("en");
        Platform.setVibration(true);
        Emulator.restart();
        assertEquals(1, Platform.currentLanguage());
        assertFalse(Platform.isVibrationOn());
    }
}
