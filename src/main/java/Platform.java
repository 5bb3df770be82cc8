import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static services of the device: strings of the current language, JAD properties, saved
 * records, music, vibration, screen size, key mapping and the softkey commands that AppCanvas
 * draws and dispatches.
 */
public final class Platform {

    /**
     * JAD attribute names by property index. Index 2: carrier, 5: More-Games links separated by
     * "!.!", 7: language code chosen by the platform, 16: enables the unlock key sequence,
     * 25: the game's own id (a link override equal to it is dropped).
     */
    private static final String[] PROPERTY_NAMES = {
        null, null, "DCCoil-Carrier", null, null, "DCCoil-Links", null, "DCCoil-Language",
        null, null, null, null, null, null, null, null, "DCCoil-Unlock", null, null, null,
        null, null, null, null, null, "DCCoil-Game-Id"
    };

    /** Current softkey command ids: index 0 is the left softkey, 1 the right one. */
    static int[] softkeys = new int[4];
    /** How many entries of softkeys are in use. */
    static int softkeyCount;
    /** The values of the last setSoftkeyLabel call, or null. */
    static int[] softkeyLabel;

    private static String[][] languageTable;
    private static Hashtable stringTables = new Hashtable();
    private static String[] strings;
    private static int language;

    private static Painter painter = new Painter();

    private static boolean vibration = true;

    private static int volume = 3;
    private static Player player;
    private static int track = -1;
    private static int trackLoops;

    private Platform() {
    }

    /** One row per language: {display name, code}, from /lang/languages.txt ("code=name"). */
    public static String[][] languages() {
        if (languageTable == null) {
            String[] lines = ResourceLoader.readLines("/lang/languages.txt");
            languageTable = new String[lines.length][];
            for (int i = 0; i < lines.length; i++) {
                int eq = lines[i].indexOf('=');
                // Splits at the first '=': the name goes in [0] and the code in [1], which is the
                // column that setLanguage matches on.
                languageTable[i] = new String[] {lines[i].substring(eq + 1), lines[i].substring(0, eq)};
            }
        }
        return languageTable;
    }

    /** Switches the strings to the language with this code. Tables are kept once read. */
    public static void setLanguage(String code) {
        String[][] table = languages();
        // An unknown code matches no row and leaves language and strings as they were.
        for (int i = 0; i < table.length; i++) {
            if (table[i][1].equals(code)) {
                language = i;
                // Each table is read once per code and taken from the cache after that.
                strings = (String[]) stringTables.get(code);
                if (strings == null) {
                    strings = readStrings("/lang/" + code + ".txt");
                    stringTables.put(code, strings);
                }
            }
        }
    }

    /** Index in languages() of the active language. */
    public static int currentLanguage() {
        loadStrings();
        return language;
    }

    /** The string with this id in the current language; "" if the table has none. */
    public static String getString(int id) {
        loadStrings();
        if (id < 0 || id >= strings.length || strings[id] == null) {
            return "";
        }
        return strings[id];
    }

    // The first language is the one JAD property 7 names, otherwise language 0.
    private static void loadStrings() {
        if (strings == null) {
            // Language 0 is set first, so strings is never null after this, even when property 7
            // names a code that is not in the list.
            setLanguage(languages()[0][1]);
            String code = getProperty(7);
            if (code != null) {
                setLanguage(code);
            }
        }
    }

    // Lines "id=text", where "\n" in the text stands for a line break
    private static String[] readStrings(String path) {
        String[] lines = ResourceLoader.readLines(path);
        int size = 0;
        for (int i = 0; i < lines.length; i++) {
            // The first pass finds the largest id to size the table. Ids need not be contiguous:
            // with ids 0, 2 and 7 the size is 8, and the gaps stay null, which getString returns
            // as "".
            int id = Integer.parseInt(lines[i].substring(0, lines[i].indexOf('=')));
            if (id >= size) {
                size = id + 1;
            }
        }
        String[] table = new String[size];
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            String text = lines[i].substring(eq + 1);
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < text.length(); j++) {
                char c = text.charAt(j);
                // Only a backslash followed by 'n' becomes a line break; any other backslash is
                // kept as it is.
                if (c == '\\' && j + 1 < text.length() && text.charAt(j + 1) == 'n') {
                    sb.append('\n');
                    j++;
                } else {
                    sb.append(c);
                }
            }
            table[Integer.parseInt(lines[i].substring(0, eq))] = sb.toString();
        }
        return table;
    }

    /** The JAD attribute of this property index (PROPERTY_NAMES), or null if absent or empty. */
    public static String getProperty(int index) {
        if (index >= PROPERTY_NAMES.length || PROPERTY_NAMES[index] == null) {
            return null;
        }
        String value = getJadProperty(PROPERTY_NAMES[index]);
        if (value == null || value.length() == 0) {
            return null;
        }
        return value;
    }

    /** The JAD attribute with this name, or null. */
    public static String getJadProperty(String name) {
        // There are no JAD properties before the MIDlet instance exists.
        if (DCCoil.instance == null) {
            return null;
        }
        return DCCoil.instance.getAppProperty(name);
    }

    /** The data of record store name, or null when the store is missing or the record empty. */
    public static Record loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Record 1 is the only record; saveRecord writes it.
                byte[] bytes = store.getRecord(1);
                // getRecord gives null for a record of zero bytes, which is how an empty save
                // reads back.
                if (bytes == null) {
                    return null;
                }
                return new Record(bytes);
            } finally {
                // The store is closed on every path, including a return from inside the try.
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
            return null;
        }
    }

    /**
     * Writes the record as the one record of store name. A null record writes an empty record,
     * which loadRecord reads as no record. The mode (1 settings and reset, 0 progress) does not
     * change anything: every save is written at once.
     */
    public static void saveRecord(String name, Record data, int mode) {
        byte[] bytes = data == null ? new byte[0] : data.toByteArray();
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // The first save of a store adds record 1; every later save overwrites it.
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Plays music resource id (a MIDI file), repeating it loops times (-1 forever). Id -1
     * re-applies the current track at the current volume. Nothing plays at volume 0, and media
     * errors are ignored.
     */
    public static void playSound(int id, int loops) {
        // -1 restarts the remembered track with its remembered loop count.
        if (id == -1) {
            id = track;
            loops = trackLoops;
        }
        closePlayer();
        // The track is remembered even when nothing plays, so that a later playSound(-1, ...) can
        // start it once the volume is above 0.
        track = id;
        trackLoops = loops;
        if (id == -1 || volume == 0) {
            return;
        }
        try {
            InputStream in = Platform.class.getResourceAsStream(ResourceLoader.path(id, ".mid"));
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            // The loop count and volume are set before start, because setLoopCount is not allowed
            // on a started player.
            player.setLoopCount(loops);
            applyVolume();
            player.start();
        } catch (Exception ex) {
            // Music is optional: a missing file or a device without MIDI stays silent
            closePlayer();
        }
    }

    /** Stops the music; playSound(-1, 1) then has nothing to restart. */
    public static void stopSound() {
        closePlayer();
        track = -1;
    }

    private static void closePlayer() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception ex) {
            }
            player = null;
        }
    }

    /** 0 is off, 3 is full volume. */
    public static void setVolume(int level) {
        volume = level;
        applyVolume();
    }

    public static int getVolume() {
        return volume;
    }

    private static void applyVolume() {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Maps levels 0 to 3 onto 0 to 100: 1 gives 33, 2 gives 66 and 3 gives 100.
                control.setLevel(volume * 100 / 3);
            }
        }
    }

    public static void setVibration(boolean on) {
        vibration = on;
    }

    public static boolean isVibrationOn() {
        return vibration;
    }

    /** Vibrates for ms milliseconds, only while vibration is on. */
    public static void vibrate(int ms) {
        if (vibration && DCCoil.instance != null) {
            Display.getDisplay(DCCoil.instance).vibrate(ms);
        }
    }

    public static int screenWidth() {
        return AppCanvas.instance.getWidth();
    }

    /** Height of the whole canvas, the softkey band included. */
    public static int screenHeight() {
        return AppCanvas.instance.getHeight();
    }

    /** Height of the softkey band AppCanvas draws at the bottom of the screen. */
    public static int softkeyHeight() {
        // The band is one line of the default font plus 4 px of padding.
        return Font.getDefaultFont().getHeight() + 4;
    }

    public static Painter getPainter() {
        return painter;
    }

    public static InfoPanel getInfoPanel() {
        return InfoPanel.getInstance();
    }

    /**
     * The phone digit ('0'..'9') of a key code; the game actions UP, LEFT, FIRE, RIGHT and DOWN
     * give '2', '4', '5', '6' and '8'. Anything else gives 0.
     */
    public static int toNumKey(int keyCode) {
        // The codes 48 to 57 are the characters '0' to '9' and are returned unchanged.
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode;
        }
        int action;
        try {
            action = AppCanvas.instance.getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
            return 0;
        }
        switch (action) {
            case Canvas.UP:
                // 50, 52, 53, 54 and 56 are the codes of '2', '4', '5', '6' and '8'.
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            default:
                return 0;
        }
    }

    /** The softkey (0 left, 1 right) that holds command cmd, or -1. */
    public static int softkeyOf(int cmd) {
        for (int i = 0; i < softkeyCount; i++) {
            if (softkeys[i] == cmd) {
                return i;
            }
        }
        return -1;
    }

    /** Drops the current softkey commands and asks for a full redraw. */
    public static void refreshScreen() {
        softkeyCount = 0;
        AppCanvas.redrawAll = true;
    }

    /** Adds softkey command cmd after the current ones. flags is always 0. */
    public static void setCommand(int cmd, int flags) {
        // softkeys has four slots, so at most four commands fit between two refreshScreen calls.
        softkeys[softkeyCount++] = cmd;
    }

    /** Stores the values for the framework (GS passes 34, 90, 0 when More Games is built). */
    public static void setSoftkeyLabel(int command, int labelId, int c) {
        softkeyLabel = new int[] {command, labelId, c};
    }

    /** The bytes of resource id; IOException if it is missing. */
    public static byte[] loadResource(int id) throws IOException {
        byte[] data = ResourceLoader.readFile(ResourceLoader.path(id, ".bin"));
        if (data == null) {
            throw new IOException("missing resource " + id);
        }
        return data;
    }

    /** The bytes of resource id (the resource must exist). */
    public static byte[] loadBytes(int id) {
        return ResourceLoader.readFile(ResourceLoader.path(id, ".bin"));
    }
}
