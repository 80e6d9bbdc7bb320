/*
 * Drives the game through the Phone harness's key presses and checks GameData's shared statics. It
 * covers the language, sound switch and difficulty chosen in the menus, the game room's reset, and
 * that save() writes a record a restart reads back. Each test builds a new Phone, whose
 * constructor deletes the saved store and whose start() resets the statics, so the tests don't
 * depend on their order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameData's values as the screens share them, and the saved record. */
public class GameDataTest {
    /**
     * Polls, for up to a second, the strings the recorder has kept since the last mark(). Callers
     * mark() before the press, so text from an earlier frame can't satisfy it.
     */
    private static void waitForShown(final Phone phone, final String text) throws Exception {
        Phone.waitFor("\"" + text + "\" shown", 1000, new Phone.Condition() {
            public boolean holds() {
                return phone.shown().indexOf(text) >= 0;
            }
        });
    }

    @Test
    public void aLanguageChosenLoadsItsTexts() throws Exception {
        // Kept to show that the chosen language's first entry text is not the first language's.
        String english = new Phone().start().toMainMenu().shown();
        Phone phone = new Phone().start();
        phone.waitForState(GameCanvas.class, 1, 1000);
        phone.press(Phone.SELECT);
        phone.waitForState(GameCanvas.class, 7, 1000);
        // Two steps down from the language menu's first entry pick index 2, which the assertion
        // below checks.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.mark();
        phone.press(Phone.SELECT);
        phone.waitForState(GameCanvas.class, 2, 1000);
        assertEquals(2, GameData.language);
        waitForShown(phone, GameData.texts[67]);
        assertFalse(english.indexOf(GameData.texts[67]) >= 0);
    }

    @Test
    public void theMenusSoundSwitchIsThePauseMenus() throws Exception {
        Phone phone = new Phone().start().toMainMenu();
        // The second main menu entry is the sound switch, labelled text 87 while musicMode keeps
        // start()'s default of 1. Selecting it sets 0 and the label becomes text 86.
        phone.press(Phone.RIGHT);
        phone.mark();
        phone.press(Phone.SELECT);
        assertEquals(0, GameData.musicMode);
        waitForShown(phone, GameData.texts[86]);
        phone.startStageOne();
        phone.mark();
        // The left soft key in stage 1 opens the pause menu, which must draw the same label, text
        // 86. Its second entry then switches the sound back to 1.
        phone.press(Phone.SOFT_LEFT);
        waitForShown(phone, GameData.texts[86]);
        phone.press(Phone.DOWN);
        phone.mark();
        phone.press(Phone.SELECT);
        assertEquals(1, GameData.musicMode);
        waitForShown(phone, GameData.texts[87]);
    }

    @Test
    public void theDifficultyChosenSetsTheStagesValues() throws Exception {
        Phone phone = new Phone().start().toMainMenu();
        // The third entry opens the difficulty menu (state 6), whose cursor starts on the default
        // difficulty 1, so one step down picks 2.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        phone.waitForState(GameCanvas.class, 6, 1000);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        phone.waitForState(GameCanvas.class, 2, 1000);
        assertEquals(2, GameData.difficulty);
        phone.startStageOne();
        int energy = ((MapScene) phone.screen()).thermalEnergy;
        assertTrue("hard gives 400 thermal energy, not " + energy, energy <= 400 && energy > 300);
    }

    @Test
    public void theGameRoomsResetWipesTheProgressThenLeaves() throws Exception {
        Phone phone = new Phone().start().toMainMenu();
        // Saved before the reset, so that the check after the restart shows the record itself was
        // wiped, not only the static.
        GameData.unlockedStage = 4;
        GameData.save();
        // The right soft key opens the game room (state 12). Up then select chooses the reset,
        // which passes through state 5 and then ends the MIDlet.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForState(GameCanvas.class, 12, 1000);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitForState(GameCanvas.class, 5, 1000);
        assertEquals(1, GameData.unlockedStage);
        phone.waitForTheEnd(6000);
        // start() sets unlockedStage to 1 anyway, so this check fails only if the record read on
        // the way to the main menu raises it.
        phone.start().toMainMenu();
        assertEquals(1, GameData.unlockedStage);
    }

    @Test
    public void theRecordKeepsTheStagesOpenAndTheSettingsAcrossARestart() throws Exception {
        Phone phone = new Phone().start().toMainMenu();
        // Clearing recordRead makes readRecord read the store again rather than reuse an earlier
        // read.
        Utils.recordRead = false;
        assertEquals(-92, Utils.readRecord("LPData", 1));
        GameData.unlockedStage = 3;
        GameData.musicMode = 0;
        GameData.difficulty = 0;
        GameData.save();
        // start() sets all three statics back to 1, so the zeros and the 3 must come from the
        // record.
        phone.start().toMainMenu();
        assertEquals(3, GameData.unlockedStage);
        assertEquals(0, GameData.musicMode);
        assertEquals(0, GameData.difficulty);
        phone.press(Phone.SELECT);
        phone.waitForState(GameCanvas.class, 4, 1000);
        // Left from level select's first stage lands on index 2, which the test expects only
        // because three stages are open.
        phone.press(Phone.LEFT);
        assertEquals(2, ((Integer) Phone.field(phone.screen(), "cursor")).intValue());
    }
}
