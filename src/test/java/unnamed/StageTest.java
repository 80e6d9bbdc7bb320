/*
 * Drives MapScene on the game's real stage data through the Phone harness. Each test starts at the
 * main menu with god mode on, plays a stage, then acts in one of three ways: it presses keys,
 * writes the player's position straight into the scene under the scene's lock, or edits sprite and
 * boss fields. It then waits for the scene's numbered state, or polls a condition until a
 * deadline. GameData's static fields (godMode, stage, unlockedStage) persist across tests, so
 * setup turns god mode back on before each one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The stages, as the controller runs MapScene on the game's data. */
public class StageTest {
    private Phone phone;

    @Before
    public void toTheMenu() throws Exception {
        phone = new Phone().start().toMainMenu();
        // Set after reaching the menu and before each test, so a test that turns god mode off to
        // take damage cannot leave it off for the next.
        GameData.godMode = true;
    }

    /**
     * Reads a private field by reflection and unboxes a Byte or an Integer; any other type fails
     * the cast to Integer.
     */
    private static int field(Object object, String name) throws Exception {
        Object value = Phone.field(object, name);
        return value instanceof Byte ? ((Byte) value).intValue() : ((Integer) value).intValue();
    }

    /** Puts the player's feet in the middle of the tile. */
    private static void put(MapScene stage, int tileX, int tileY) {
        // Both coordinates change under the stage's monitor, so code that synchronizes on the
        // stage sees them change together.
        synchronized (stage) {
            // Tiles are 12 pixels square, so tile (15, 9) puts the player at pixel (186, 114).
            stage.playerX = tileX * 12 + 6;
            stage.playerY = tileY * 12 + 6;
        }
    }

    /** No health and no thermal energy to heal it. */
    private static void empty(MapScene stage) {
        synchronized (stage) {
            stage.playerHealth = 0;
            stage.thermalEnergy = 0;
        }
    }

    private void waitForState(int state) throws Exception {
        phone.waitForState(MapScene.class, state, 3000);
    }

    /** Pages through the dialog with fire until the stage is back in play or another screen shows. */
    private void pageOn() throws Exception {
        // At most 20 presses 100 ms apart; the loop also ends as soon as another screen replaces
        // the MapScene, as at the end of the game.
        for (int i = 0; phone.screen() instanceof MapScene && phone.state() == 7; i++) {
            assertTrue("the dialog never ends", i < 20);
            phone.press(Phone.SELECT);
            Thread.sleep(100);
        }
    }

    /** Puts the player among stage 1's crawlers and waits for one to be targeted. */
    private static void target(final MapScene stage) throws Exception {
        // Places the player at pixel (186, 114), then waits up to 2 s for targetSprite to stop
        // being negative.
        put(stage, 15, 9);
        Phone.waitFor("a target", 2000, new Phone.Condition() {
            public boolean holds() {
                return stage.targetSprite >= 0;
            }
        });
    }

    /** Walks onto the map object at the tile and answers its question yes. */
    private void take(MapScene stage, int tileX, int tileY) throws Exception {
        // Map objects keep their tile index in health as row * map width + column, so tile (3, 9)
        // on the 24-wide first map is 219. The loop does not stop at a match, so the last matching
        // object wins. If none matches, the player stays put and the wait for state 8 fails after
        // 3 s.
        for (int i = 0; i < stage.mapObjectCount; i++) {
            Sprite object = stage.mapObjects[i];
            if (object.health == tileY * stage.tileMap.getWidth(TileMap.IN_TILES) + tileX) {
                synchronized (stage) {
                    stage.playerX = object.x + object.width / 2;
                    stage.playerY = object.y + object.height / 2;
                }
            }
        }
        // State 8 is the object's question; SELECT answers yes, and the scene should return to
        // state 6.
        waitForState(8);
        phone.press(Phone.SELECT);
        waitForState(6);
    }

    @Test
    public void everyStageLoadsItsMapAndCast() throws Exception {
        // Row stage - 1 holds that stage's start tile as column then row. The start is that tile's
        // corner, with no +6 offset.
        int[][] levels = new Levels().levelData;
        for (int stage = 1; stage <= 9; stage++) {
            MapScene scene = phone.play(stage);
            assertEquals(levels[stage - 1][0] * 12, scene.playerX);
            assertEquals(levels[stage - 1][1] * 12, scene.playerY);
            assertTrue("stage " + stage + " has enemies and objects", scene.spriteCount > 0 && scene.mapObjectCount > 0);
            // Stages 4 and 9 are the only ones that use the boss track, and the only ones with a
            // giant or a mutant.
            boolean boss = stage == 4 || stage == 9;
            assertEquals(boss ? scene.trackBoss : scene.trackInGame, scene.currentTrack);
            assertEquals(stage == 4, scene.giantIndex >= 0);
            assertEquals(stage == 9, scene.mutantIndex >= 0);
        }
    }

    @Test
    public void wallsStopThePlayerAndTheCameraStaysInTheMap() throws Exception {
        MapScene stage = phone.play(1);
        // Holds DOWN for 800 ms and then LEFT for 1200 ms, long enough for the player to run into
        // the walls at row 23 (pixel 276) and column 8 (pixel 96).
        phone.hold(Phone.DOWN, 800);
        assertTrue("row 23 is wall", stage.playerY < 23 * 12);
        phone.hold(Phone.LEFT, 1200);
        assertTrue("column 8 is wall", stage.playerX > 8 * 12);
        int cameraX = field(stage, "cameraX");
        int cameraY = field(stage, "cameraY");
        // The first map is 24 tiles, or 288 pixels, so the camera must stay between 0 and 288
        // minus the screen size.
        assertTrue(cameraX >= 0 && cameraX <= 24 * 12 - Utils.screenWidth);
        assertTrue(cameraY >= 0 && cameraY <= 24 * 12 - Utils.screenHeight);
    }

    @Test
    public void theKeyCardOpensTheExitToTheOtherMap() throws Exception {
        MapScene stage = phone.play(1);
        // Tile (10, 1) is the exit, but the map keeps its width of 24 until the object at tile (3,
        // 9) has been taken.
        put(stage, 10, 1);
        Thread.sleep(300);
        assertEquals("without the key card the exit stays shut", 24, stage.tileMap.getWidth(TileMap.IN_TILES));
        take(stage, 3, 9);
        assertEquals(0, stage.missingKeyItems);
        put(stage, 10, 1);
        Thread.sleep(300);
        // After the exit the 20-wide second map is current, and the player starts at the corner of
        // tile (9, 16), pixel (108, 192).
        assertEquals(20, stage.tileMap.getWidth(TileMap.IN_TILES));
        assertEquals(9 * 12, stage.playerX);
        assertEquals(16 * 12, stage.playerY);
    }

    @Test
    public void aCrateGivesGrenadesAndTheSuitIsBoardedAndLeft() throws Exception {
        MapScene stage = phone.play(1);
        // The crate at tile (11, 14) on stage 1 brings the grenade count to 5.
        take(stage, 11, 14);
        assertEquals(5, stage.grenades);
        stage = phone.play(4);
        // Taking the object at tile (12, 27) on stage 4 switches playerMode from -1 to 0 and sets
        // suit armor to 500.
        take(stage, 12, 27);
        assertEquals(0, stage.playerMode);
        assertEquals(500, stage.suitArmor);
        // out of the suit where there is room beside it
        put(stage, 15, 27);
        phone.press(Canvas.KEY_NUM0);
        Thread.sleep(200);
        assertEquals(-1, stage.playerMode);
    }

    @Test
    public void aTargetShotDiesAndDropsEnergyThatIsPickedUp() throws Exception {
        final MapScene stage = phone.play(1);
        target(stage);
        final Sprite target = stage.sprites[stage.targetSprite];
        // Health is lowered to 10, so the fire pressed next is expected to kill the target within
        // 3 s. State 4 is the death that the test waits for, alongside a pickup appearing.
        target.health = 10;
        phone.press(Phone.SELECT);
        Phone.waitFor("the target's death and drop", 3000, new Phone.Condition() {
            public boolean holds() {
                return target.state == 4 && stage.pickupCount > 0;
            }
        });
        int energy = stage.thermalEnergy;
        synchronized (stage) {
            // A 2-pixel offset from the first pickup's position puts the player on it. Within 300
            // ms the pickup should be gone and thermal energy should have risen.
            stage.playerX = stage.pickupX[0] + 2;
            stage.playerY = stage.pickupY[0] + 2;
        }
        Thread.sleep(300);
        assertEquals(0, stage.pickupCount);
        assertTrue(stage.thermalEnergy > energy);
    }

    @Test
    public void aGrenadeThrownInTheFrameItsTargetDiesLeavesTheStageRunning() throws Exception {
        final MapScene stage = phone.play(1);
        target(stage);
        synchronized (stage) {
            // Health, ammo and grenades are all set to 1, and both keys arrive under the stage's
            // lock, so the grenade key is handled when its target has just died.
            stage.sprites[stage.targetSprite].health = 1;
            stage.selectedWeapon = 1;
            stage.weaponAmmo = 1;
            stage.grenades = 1;
            // weapon and grenade in one frame: the shot kills the target first
            stage.keyPressed(Canvas.KEY_NUM9);
            stage.keyPressed(Canvas.KEY_NUM7);
        }
        // the stage goes on: its next frames still see the keys
        phone.press(Phone.DOWN);
        // A grenade count of 0 shows the grenade key was still handled after the target's death.
        assertEquals(0, stage.grenades);
    }

    @Test
    public void anEnemyFindsItsWayToThePlayerAndHurtsIt() throws Exception {
        final MapScene stage = phone.play(1);
        // God mode is off so the bite counts. Tile (14, 12) is away from the crawler, which gets
        // up to 10 s to reach the player. The test takes any health below 100 as a hit.
        GameData.godMode = false;
        put(stage, 14, 12);
        Phone.waitFor("the crawler's bite", 10000, new Phone.Condition() {
            public boolean holds() {
                return stage.playerHealth < 100;
            }
        });
    }

    @Test
    public void theGiantsDeathOpensTheNextStage() throws Exception {
        MapScene stage = phone.play(4);
        // Zeroing the giant's health directly should bring up the dialog (state 7). Paging through
        // it should load stage 5 in play state 6 within 5 s.
        stage.sprites[stage.giantIndex].health = 0;
        waitForState(7);
        pageOn();
        phone.waitForState(MapScene.class, 6, 5000);
        assertEquals(5, GameData.stage);
    }

    @Test
    public void theGiantStrikesNearThePlayerAndAfterThreeStrikesCallsItsBrood() throws Exception {
        final MapScene stage = phone.play(4);
        synchronized (stage) {
            // The player is placed 100 pixels below the giant. Setting the timer to 2900 is
            // expected to bring the next strike within the 2 s wait. After one strike the giant
            // should be back in state 0.
            stage.playerX = stage.giantX;
            stage.playerY = stage.giantY + 100;
            stage.giantTimer = 2900;
        }
        Phone.waitFor("a strike", 2000, new Phone.Condition() {
            public boolean holds() {
                return stage.giantStrikeCount == 1;
            }
        });
        assertEquals(0, stage.giantState);
        synchronized (stage) {
            // With the count set to 3, the next strike is expected to put the giant in state 5 and
            // reset its count to 0.
            stage.giantStrikeCount = 3;
            stage.giantTimer = 2900;
        }
        Phone.waitFor("the brood", 2000, new Phone.Condition() {
            public boolean holds() {
                return stage.giantState == 5 && stage.giantStrikeCount == 0;
            }
        });
    }

    @Test
    public void theMutantsDeathEndsTheGameAndOkReturnsToTheMenu() throws Exception {
        MapScene stage = phone.play(9);
        // The mutant's death gets up to 10 s to show its dialog. After paging through it, state 10
        // waits for SELECT, which should return to GameCanvas state 2, the state that quitting
        // from the pause menu also reaches.
        stage.sprites[stage.mutantIndex].health = 0;
        phone.waitForState(MapScene.class, 7, 10000);
        pageOn();
        waitForState(10);
        phone.press(Phone.SELECT);
        phone.waitForState(GameCanvas.class, 2, 2000);
    }

    @Test
    public void noHealthLeftAsksToContinue() throws Exception {
        MapScene stage = phone.play(1);
        GameData.godMode = false;
        // With no health and no energy to heal it, the scene should ask to continue (state 9).
        // SELECT continues and reloads stage 1.
        empty(stage);
        waitForState(9);
        phone.press(Phone.SELECT);
        phone.waitForState(MapScene.class, 6, 3000);
        assertEquals(1, GameData.stage);
        // Read back from the phone, because the stage after continuing may not be the object held
        // in stage.
        empty((MapScene) phone.screen());
        waitForState(9);
        // RIGHT moves the choice to the other option, and SELECT on it should leave for GameCanvas
        // state 2.
        phone.press(Phone.RIGHT);
        phone.press(Phone.SELECT);
        phone.waitForState(GameCanvas.class, 2, 2000);
    }

    @Test
    public void thePauseMenuShowsTheHelpToItsEndAndContinues() throws Exception {
        MapScene stage = phone.play(1);
        // SOFT_LEFT opens the pause menu (state 1). Two presses of DOWN reach the entry that opens
        // the help (state 11). SOFT_RIGHT pages through it, capped at 100 presses, until
        // optionAtEnd is set.
        phone.press(Phone.SOFT_LEFT);
        waitForState(1);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.SELECT);
        waitForState(11);
        for (int i = 0; !stage.optionAtEnd; i++) {
            assertTrue("the help never ends", i < 100);
            phone.press(Phone.SOFT_RIGHT);
        }
        phone.press(Phone.SELECT);
        waitForState(1);
        // Two presses of UP go back to the first entry, which resumes play in state 6.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.SELECT);
        waitForState(6);
    }

    @Test
    public void storyTriggersRunTheirMessages() throws Exception {
        final MapScene stage = phone.play(1);
        // Tile (10, 19) fires stage 1's first text. A text that has run is expected to start with
        // "-".
        put(stage, 10, 19);
        waitForState(7);
        pageOn();
        assertTrue(stage.levelTexts[0].startsWith("-"));
        // KM 04: this text and text 4 are done
        put(stage, 7, 10);
        waitForState(7);
        pageOn();
        assertTrue(stage.levelTexts[3].startsWith("-") && stage.levelTexts[4].startsWith("-"));
        // PS 10,2 pans the camera there
        put(stage, 13, 16);
        waitForState(7);
        phone.press(Phone.SELECT);
        // cameraY is private, so it is polled by reflection until the pan reaches 0.
        Phone.waitFor("the camera to pan", 3000, new Phone.Condition() {
            public boolean holds() throws Exception {
                return field(stage, "cameraY") == 0;
            }
        });
    }

    @Test
    public void theNextStageMessageOpensAndSavesTheNextStage() throws Exception {
        MapScene stage = phone.play(2);
        // Tile (2, 1) on stage 2 fires the message that moves play to stage 3.
        put(stage, 2, 1);
        waitForState(7);
        pageOn();
        phone.waitForState(MapScene.class, 6, 5000);
        assertEquals(3, GameData.stage);
        // The in-memory value is reset and recordRead is cleared, so the assertion depends on what
        // readRecord loads from record 1 of "LPData".
        GameData.unlockedStage = 1;
        Utils.recordRead = false;
        Utils.readRecord("LPData", 1);
        assertEquals(3, GameData.unlockedStage);
    }
}
