/*
 * Runs the main menu and its help, details, about and difficulty screens by key presses through
 * the Phone harness. It then checks rules beneath them: goToState follows only a state's links, a
 * held key counts once, and drawText returns a count for wrapped text against the clip. Screen
 * fields, private ones included, are read through Phone.field. Direct calls on a screen are made
 * while holding its monitor, as Phone.play does.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus of GameCanvas as the controller runs them, and the engine rules under them. */
public class MenuTest {
    /**
     * Every menu is a state of one GameCanvas screen, so each waitForState here names this class.
     */
    private static final Class MENU = GameCanvas.class;

    @Test
    public void mainMenuCyclesItsSixEntriesAndOpensThem() throws Exception {
        Phone phone = new Phone().start().toMainMenu();
        int[] labels = {67, 87, 70, 76, 89, 75};
        // The loop runs one more time than there are entries. Its last pass must see the first
        // label again, which proves RIGHT wraps from the sixth entry to the first.
        for (int i = 0; i <= labels.length; i++) {
            // At i = 6 the index is 6 % 6 = 0, text 67 again.
            final String label = GameData.texts[labels[i % labels.length]];
            // A final copy, because the anonymous Condition can only read final locals.
            final Phone shown = phone;
            Phone.waitFor("entry " + label, 1000, new Phone.Condition() {
                public boolean holds() {
                    return shown.shown().indexOf(label) >= 0;
                }
            });
            // Clears the recorder before moving, so the next check sees only the newly drawn
            // entry.
            phone.mark();
            phone.press(Phone.RIGHT);
        }
        // now on the second entry; left twice wraps round to the last, About
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.SELECT);
        phone.waitForState(MENU, 10, 1000);
    }

    @Test
    public void helpScrollsToItsEndWhereTheSoftKeysChange() throws Exception {
        Phone phone = new Phone().start().toMainMenu();
        // Three steps right reach the fourth entry, text 76, which opens help in state 8.
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SELECT);
        phone.waitForState(MENU, 8, 1000);
        int presses = 0;
        // Presses down at least once, even if textHeight already starts at 0, and stops once it
        // reaches 0. The assertion caps this at 100 presses, so a help text that never ends fails
        // the test instead of hanging it.
        while (((Integer) Phone.field(phone.screen(), "textHeight")).intValue() > 0 || presses == 0) {
            assertTrue("help never ends", presses++ < 100);
            phone.mark();
            phone.press(Phone.DOWN);
        }
        final Phone end = phone;
        Phone.waitFor("the end's soft key", 1000, new Phone.Condition() {
            public boolean holds() {
                // Both parts are needed: text 82 must be drawn since the last mark, and text 81
                // must no longer be.
                return end.shown().indexOf(GameData.texts[82]) >= 0 && end.shown().indexOf(GameData.texts[81]) < 0;
            }
        });
        phone.press(Phone.SELECT);
        phone.waitForState(MENU, 2, 1000);
    }

    @Test
    public void detailsScrollToSolvedThenStartOver() throws Exception {
        Phone phone = new Phone().start().toMainMenu();
        // Four steps right reach the fifth entry, which opens the details in state 9.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.SELECT);
        phone.waitForState(MENU, 9, 1000);
        int presses = 0;
        while (!((Boolean) Phone.field(phone.screen(), "solved")).booleanValue()) {
            assertTrue("details never solved", presses++ < 100);
            phone.press(Phone.DOWN);
        }
        // The right soft key starts the details over, which must reset scroll to 0. The left soft
        // key then returns to the main menu.
        phone.press(Phone.SOFT_RIGHT);
        Thread.sleep(200);
        assertEquals(0, ((Integer) Phone.field(phone.screen(), "scroll")).intValue());
        phone.press(Phone.SOFT_LEFT);
        phone.waitForState(MENU, 2, 1000);
    }

    @Test
    public void aboutShowsTheVersionOfTheJad() throws Exception {
        final Phone phone = new Phone().start().toMainMenu();
        // One step left from the first entry wraps to the sixth, About.
        phone.press(Phone.LEFT);
        phone.mark();
        phone.press(Phone.SELECT);
        Phone.waitFor("the version", 1000, new Phone.Condition() {
            public boolean holds() {
                // The version is expected to come from test.jad, which the Phone loads into the
                // emulator.
                return phone.shown().indexOf(GameData.texts[78] + ": 1.0.0") >= 0;
            }
        });
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForState(MENU, 2, 1000);
    }

    @Test
    public void aStateChangeLeavesThenEntersAlongItsLinksOnly() throws Exception {
        Phone phone = new Phone().start().toMainMenu();
        // Moves the cursor off the default difficulty first, so the cursor check below shows that
        // onEnter set it.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        BaseCanvas menu = (BaseCanvas) phone.screen();
        synchronized (menu) {
            menu.goToState(GameCanvas.STATE_DIFFICULTY_MENU);
            // onLeave cleared the pending state, onEnter set the cursor to the difficulty
            assertEquals(0, menu.pendingState);
            assertEquals(GameData.difficulty, ((Integer) Phone.field(menu, "cursor")).intValue());
            // the difficulty menu has no link to the credits
            menu.goToState(GameCanvas.STATE_CREDITS);
            assertEquals(GameCanvas.STATE_DIFFICULTY_MENU, menu.getState());
        }
    }

    @Test
    public void aKeyPressCountsOnceWhileHeld() throws Exception {
        Phone phone = new Phone().start().toMainMenu();
        // Held for 400 ms, the key must still move the cursor only from 0 to 1.
        phone.hold(Phone.RIGHT, 400);
        assertEquals(1, ((Integer) Phone.field(phone.screen(), "cursor")).intValue());
    }

    @Test
    public void drawTextCountsTheWrappedLinesBelowTheClip() throws Exception {
        Phone phone = new Phone().start().toMainMenu();
        Utils screen = phone.screen();
        synchronized (screen) {
            screen.setOrigin(0, 0);
            // The clip is only as wide as "wrap me", so the three words below cannot share a line.
            screen.setClip(0, 0, screen.font.stringWidth("wrap me"), 10);
            assertEquals(3, screen.drawText("wrap wrap wrap", 0, 0, 20));
            // a styled word wraps at the space before its tag
            assertEquals(2, screen.drawText("wrap <o>wrap</o>", 0, 0, 20));
            screen.setClip(0, 0, Utils.screenWidth, 25);
            assertEquals(1, screen.drawText("one\n<o>two</o>\nthree", 0, 0, 20));
            screen.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
            assertEquals(0, screen.drawText("one\ntwo", 0, Utils.centerY, 3));
        }
    }
}
