package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * The state the screens share, and the saved record "LPData": {stages open, music, difficulty}.
 */
public class GameData {
    /** The texts of the chosen language. */
    public static String[] texts;
    /** The bytes of the saved record, shared by every GameCanvas. */
    public static byte[] records;
    /** The main menu has been shown: a new GameCanvas goes to it from the splash at once. */
    public static boolean menuShown;
    public static Font cachedFont;
    // debug switches
    public static boolean showAll;
    public static boolean godMode;
    /** The language chosen. */
    public static int language;
    /** The stage being played, 1-9 (0: none). */
    public static int stage;
    /** The stages open in level select. */
    public static int unlockedStage = 1;
    /** Music: 0 off, 1 on. */
    public static int musicMode = 1;
    /** Difficulty: 0 easy, 1 normal, 2 hard. */
    public static int difficulty = 1;
    /** Where the controller goes on a hand-over: 0 the menu, 1 play the stage, 2 leave the game. */
    public static int nextScreen;

    /** Back to the first stage, saved. */
    public static void resetGame() {
        unlockedStage = 1;
        save();
    }

    /** Writes the record that Utils.readRecord("LPData", 1) reads. */
    public static void save() {
        // records must hold at least three bytes here; the values are cut to bytes, so a stage
        // over 127 would not survive.
        records[0] = (byte) unlockedStage;
        records[1] = (byte) musicMode;
        records[2] = (byte) difficulty;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("LPData", true);
            // Record ids start at 1, so the first save adds record 1 and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(records, 0, records.length);
            } else {
                store.setRecord(1, records, 0, records.length);
            }
        } catch (Exception e) {
            // A failed save is only printed; the values in memory stay as they are.
            System.out.println("saving " + e);
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }
}
