/*
 * Starts the MIDlet through the Phone harness and checks the controller's hand-overs between
 * screens, waiting for GameCanvas or MapScene states by number. The splash shows as GameCanvas
 * state 1, the language menu as state 7, and the menu reached on quitting as state 2. MapScene
 * state 1 is the stage's pause menu. Pausing and resuming call the MIDlet's pauseApp and startApp
 * directly through phone.access.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet and its controller: the start, the hand-overs between the screens, leaving, pausing. */
public class StartTest {
    @Test
    public void theSplashGivesWayToTheLanguageMenuAfterTwoWaits() throws Exception {
        Phone phone = new Phone().start();
        phone.waitForState(GameCanvas.class, 1, 1000);
        // After 2 s the splash must still be in state 1, and it must reach state 7 within 2 s
        // more.
        Thread.sleep(2000);
        assertEquals(1, phone.state());
        phone.waitForState(GameCanvas.class, 7, 2000);
    }

    @Test
    public void backOnTheSplashLeavesTheGame() throws Exception {
        Phone phone = new Phone().start();
        phone.waitForState(GameCanvas.class, 1, 1000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForTheEnd(2000);
    }

    @Test
    public void levelSelectHandsOverToTheStageAndQuitBackToTheMenu() throws Exception {
        Phone phone = new Phone().start().toMainMenu();
        phone.startStageOne();
        assertEquals(1, GameData.stage);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForState(MapScene.class, 1, 1000);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        phone.waitForState(GameCanvas.class, 2, 2000);
        // Quitting a stage resets GameData.stage to 0.
        assertEquals(0, GameData.stage);
    }

    @Test
    public void thePhonePausingTheMidletPausesTheStage() throws Exception {
        Phone phone = new Phone().start().toMainMenu();
        phone.startStageOne();
        MapScene stage = (MapScene) phone.screen();
        phone.access.pauseApp();
        // After pauseApp, thermal energy must not change over 600 ms. After startApp the stage
        // comes back in its pause menu, state 1, not straight in play.
        int energy = stage.thermalEnergy;
        Thread.sleep(600);
        assertEquals(energy, stage.thermalEnergy);
        phone.access.startApp();
        phone.waitForState(MapScene.class, 1, 1000);
    }
}
