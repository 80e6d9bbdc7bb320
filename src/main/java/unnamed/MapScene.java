/*
 * Runs one playable mission as a scene driven by a state byte: updateScene advances the logic of
 * the current state each tick and drawScene paints the matching screen. State 0 waits about a
 * second, then loads the stage's images, tile definitions, map layers from a binary resource,
 * sprites, map objects and level texts before switching to play (6). From play the code moves to
 * the in-game menu (1), a message box (7), an object prompt (8), the retry prompt (9), the ending
 * screen (10) or the help pages (11). Player, camera, targeting, weapons, pickups and sprites all
 * share this class's fields, and chasing enemies follow tile paths from an A* search whose buffers
 * are sized whenever a map layer is loaded. Updates rely on drawScene having run, because it
 * writes back the clamped camera, sets the offScreen flags of sprites and objects, toggles
 * pickupActive and switches to the retry prompt when it draws a dead player.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene extends Utils {
    /**
     * Screen mode that both updateScene and drawScene switch on: 0 loading, 1 in-game menu, 6
     * play, 7 message box, 8 object prompt, 9 retry prompt, 10 ending screen, 11 help pages. A new
     * value needs a case in both methods, since each ignores states it has no case for.
     */
    private byte state = 0;
    /**
     * Two text styles registered in the constructor under the tags "o" and "b"; blue is the
     * default, and the object prompt wraps the speaker name in <o>...</o> to switch to orange for
     * it.
     */
    private Integer orangeTextColor = Utils.createTextStyle(8, 0, 16763904);
    private Integer blueTextColor = Utils.createTextStyle(8, 0, 3381759);
    /**
     * Image ids of the mutant boss parts; drawScene assembles the boss from these pieces itself,
     * because the boss sprite has imageId -1 and drawSprites skips it.
     */
    public byte mutantBodyImage = 35;
    public byte mutantLeftLegImage = 37;
    public byte mutantRightLegImage = 38;
    public byte mutantBaseImage = 39;
    public byte mutantMouthImage = 34;
    /**
     * Portrait of the current message, picked again on every showMessage call from the second
     * character of messageId; it stays null for ids without a portrait digit, and then no message
     * box is drawn at all.
     */
    public Image messageImage = null;
    /**
     * Pixel gap between the two target bracket images; drawScene shrinks it by 2 per frame down to
     * 0, so each newly chosen target gets brackets that close in over five frames from 10.
     */
    public int targetBlink = 10;
    /**
     * Set once the state-0 load has finished; the loading branch only runs while it is false.
     */
    private boolean levelLoaded = false;
    /**
     * Tile map holding every layer of the stage; the five attribute handles below come from its
     * addAttribute calls in the constructor and are passed back to hasAttribute, tileHas and
     * getTileData.
     */
    public TileMap tileMap = null;
    public int solidTileType;
    public int triggerTileType;
    public int pickupTileType;
    public int exitTileType;
    public int doorTileType;
    /**
     * Enemy and effect sprites by slot; spriteCount is the used length, the array grows by five
     * when full, and slots whose sprite is dead (health at or below 0 and state 4) are reused by
     * spawnSprite, so a slot index names whichever sprite occupies that slot now.
     */
    public Sprite[] sprites = new Sprite[10];
    /**
     * Interactive objects of the current map, filled by addMapObject and counted by
     * mapObjectCount; rebuilt from the tiles on every map change, except for the suit, which is
     * carried over while ridden.
     */
    public Sprite[] mapObjects = new Sprite[10];
    /**
     * Message scripts of the current stage; a leading "-" marks a script as used, so its trigger
     * tile no longer opens it. Loading the stage and a restart strip these marks again.
     */
    public String[] levelTexts = null;
    /**
     * When true, the next play tick runs the map-change code as a restart: map 0, the stage start
     * tile, 100 health, 800 thermal energy, no weapon ammo, no grenades, and every message script
     * unmarked.
     */
    public boolean restartRequested = false;
    public boolean textDone;
    public int menuSelection = 0;
    /**
     * Start index of each stage's slice of GameData.texts; stage s uses entries from
     * levelStartIndexes[s-1] up to, but not including, levelStartIndexes[s]. Stage 2 gets texts 10
     * to 13, four scripts, and stage 9 gets texts 43 to 91.
     */
    private static final int[] levelStartIndexes = {0, 10, 14, 24, 25, 28, 34, 40, 43, 92};
    /**
     * Milliseconds a type-6 spawner waits before adding a type-0 sprite; set per difficulty at
     * load and shorter on stage 4.
     */
    public int spawnInterval;
    /**
     * Indexes into trackNames; currentTrack is the track play wants and playingTrack the one last
     * started, -1 meaning none, and playTrack compares the two each tick.
     */
    public int trackInGame;
    public int trackBoss;
    public int trackClear;
    public String[] trackNames;
    public int currentTrack;
    public int playingTrack;
    /**
     * Bottom edge of the drawn view, the fourth value returned by tileMap.draw; a type-7 sprite
     * turns upwards when its next y would pass it.
     */
    public int mapViewBottom;
    /**
     * Type-1 sprites registered by spawnSprite, four slots per map; type 0 and type 4 sprites drop
     * their path when they stand inside the box around any of them, and a dying type 1 nulls the
     * entries already in state 3.
     */
    public Sprite[] enemyShots;
    public int enemyShotCount;
    /**
     * Set while a boss death plays out; the sprite loop then forces every other sprite's health to
     * 0, so the minions die with the boss.
     */
    public boolean mutantBossDying;
    public boolean giantBossDying;
    /**
     * Help scroll position in lines; optionAtEnd is set by drawScene when the scroll reaches one
     * line past the text, which makes the next page key jump back to the top.
     */
    public int helpScroll;
    public boolean optionAtEnd;
    /**
     * Milliseconds spent in state 0 before loading; the load starts once this reaches 1000.
     */
    public int loadingTimer;
    /**
     * Balance of key items on the current map: each key object (type 12) subtracts one when added
     * and taking it adds one back, so a map with two keys starts at -2 and its exits stay shut
     * until both are taken.
     */
    public int missingKeyItems;
    public int spriteCount;
    /**
     * Used length of visibleSpriteIndexes, rebuilt on every play tick.
     */
    public int visibleCount;
    /**
     * Slots of the sprites inside targetRange this tick; the array starts at spriteCount entries
     * and grows by five whenever more sprites are seen.
     */
    public int[] visibleSpriteIndexes;
    /**
     * Sprite under automatic fire, or -1 for none; -2 means the last target died or left range
     * while firing, so the next target chosen is attacked at once.
     */
    public int attackSprite;
    /**
     * Selected target slot, -1 for none; set to the nearest visible living sprite whenever it is
     * unset, and stepped by the two cycle keys.
     */
    public int targetSprite;
    /**
     * Slot of the mutant boss sprite (type 16), or -1 when the stage has none.
     */
    public int mutantIndex;
    /**
     * Copied from the mutant sprite whenever its behaviour runs; drawScene places the body parts
     * relative to this point.
     */
    public int mutantX;
    public int mutantY;
    public int mutantDeathCounter;
    /**
     * Vertical bob in pixels added to the mutant body's drawn y; the type-16 animation steps it
     * through 1, 2, -1 and -2 as its frame timer advances.
     */
    public int mutantBob;
    /**
     * Big explosion positions for the mutant's death, as x,y pairs relative to the sprite, walked
     * forward two entries at a time and then back again.
     */
    public int[] mutantExplosionOffsets;
    /**
     * Current pair index into mutantExplosionOffsets, moving in steps of 2.
     */
    public int mutantExplosionIndex;
    /**
     * Player position saved at the mutant's last marking attack, -1 until the first one; the
     * following attack strikes there.
     */
    public int[] markedPosition;
    /**
     * Giant boss position in pixels, kept apart from its sprite; the sprite is moved to it each
     * update and drawScene draws the giant's parts from it.
     */
    public int giantX;
    public int giantY;
    /**
     * Giant animation: giantAnimTimer flips giantFrame between 0 and 1 every 300 ms,
     * giantFaceFrame picks the face cell and giantTimer times the attack phases.
     */
    public int giantAnimTimer;
    public int giantFrame;
    public int giantFaceFrame;
    public int giantTimer;
    /**
     * Strikes since the last summon; the third one triggers a summon.
     */
    public int giantStrikeCount;
    /**
     * Giant attack phase: 0 waiting, 1 rising above the view, 2 hovering and then dropping on the
     * target, 3 landed, 5 resting after a summon.
     */
    public int giantState;
    /**
     * Slot of the giant's sprite, -1 when the stage has none.
     */
    public int giantIndex;
    /**
     * Pixels the dying giant has sunk, up to 60; added to its drawn y.
     */
    public int giantSink;
    /**
     * Count of live type-4 minions; spawnSprite raises it, the sprite loop lowers it when one
     * finishes dying, and the giant only summons while it is below 15.
     */
    public int minionCount;
    /**
     * Offset pairs for the giant's big death explosions, walked with giantExplosionIndex.
     */
    public int[] giantExplosionOffsets;
    public int giantExplosionIndex;
    /**
     * Giant health when it last jumped away; once it has lost more than giantMoveDamage since
     * then, it jumps to the map corner farthest from it.
     */
    public int giantLastHealth;
    /**
     * Point the giant's next jump lands on: the player's position or a far corner.
     */
    public int giantTargetX;
    public int giantTargetY;
    /**
     * Damage the giant takes before it jumps away, 100.
     */
    public int giantMoveDamage;
    /**
     * Names shown in the object prompt, indexed by the object's type.
     */
    public String[] speakerNames;
    /**
     * Used length of mapObjects.
     */
    public int mapObjectCount;
    /**
     * Cursor of the yes/no prompts: 0 is the first answer, 1 the second.
     */
    public byte dialogChoice;
    /**
     * Map object the player stands on this tick, or null; state 8 acts on it.
     */
    public Sprite interactingObject;
    /**
     * Size of a pickup's collection box in pixels; the collection test widens it by 3 pixels on
     * each side and by 5 below.
     */
    public int pickupWidth;
    public int pickupHeight;
    /**
     * Number of live pickups in the five parallel arrays below; removal swaps the last entry into
     * the freed slot, so order is not kept. Capacity is 20 and a death drop is skipped when all
     * are used.
     */
    public int pickupCount;
    /**
     * Pickup position in map pixels, age in ms, whether it can be collected this tick, and the
     * energy it gives.
     */
    public int[] pickupX;
    public int[] pickupY;
    public int[] pickupTimers;
    public boolean[] pickupActive;
    public int[] pickupValues;
    /**
     * 0 while riding the suit, -1 on foot; decides which energy, armour, weapon and ammo fields
     * the play code and the HUD use.
     */
    public byte playerMode;
    /**
     * Player position in pixels, x at the centre and y at the feet; sprites, pickups, objects and
     * the camera are all compared with this point.
     */
    public int playerX;
    public int playerY;
    /**
     * Player box for collision and clipping; playerSpeed is the step in pixels per tick.
     */
    public int playerWidth;
    public int playerHeight;
    public int playerSpeed;
    /**
     * Radius around the player inside which sprites become targetable; 60 pixels less than the
     * screen width, so 116 on a 176-pixel screen.
     */
    public int targetRange;
    /**
     * Suit energy and armour; energy drains one point every 100 ms while riding, and the player is
     * thrown out when either drops below 0.
     */
    public int suitEnergy;
    public int suitArmor;
    /**
     * Index of the suit in mapObjects, -1 if the map has none.
     */
    public int suitObjectIndex;
    public byte suitWeapon;
    public byte suitAmmo;
    /**
     * Player health out of 100 on foot; thermal energy buys healing and drains over time.
     */
    public int playerHealth;
    public int thermalEnergy;
    /**
     * Millisecond accumulator for energy drain and healing; it can go negative, because a heal
     * subtracts 200 once it passes 100.
     */
    public int energyTimer;
    /**
     * Start tile of the stage, reused by restarts.
     */
    public int startTileX;
    public int startTileY;
    /**
     * Cells of the two hurt overlays, chosen from hurtTimer.
     */
    public int hitFrame;
    public int hitFlashFrame;
    /**
     * Facing in the eight-direction code returned by getDirection; drawPlayer picks the image row
     * and muzzle offsets from it.
     */
    public byte playerDirection;
    /**
     * Counts ticks with movement; drawPlayer derives the two-cell walk cycle from it and resets
     * it.
     */
    public int walkCounter;
    /**
     * Set by any movement key this tick and cleared once walkCounter has been advanced.
     */
    public boolean moved;
    /**
     * Pixel offsets into the player image: walk cell across, facing row down.
     */
    public int walkFrameOffset;
    public int directionFrameOffset;
    /**
     * Muzzle flash animation and placement for the current facing; drawPlayer fills the offsets,
     * and the muzzle2 set is only used for the suit's second gun.
     */
    public int muzzleTimer;
    public int muzzleFrame;
    public int muzzleX;
    public int muzzleY;
    public int muzzleImageOffset;
    public int muzzle2X;
    public int muzzle2Y;
    public int muzzle2ImageOffset;
    public int muzzleWidth;
    public int muzzleHeight;
    /**
     * Size and image of the impact effect per weapon number, looked up by drawScene with the
     * weapon in use; it only reads them for weapon numbers above 0.
     */
    public final byte[] weaponEffectWidths;
    public final byte[] weaponEffectHeights;
    public final byte[] weaponEffectImages;
    /**
     * Automatic fire style; only 0 has behaviour in updateScene.
     */
    public byte fireMode;
    /**
     * Accumulates time between automatic shots, one every 500 ms.
     */
    public int autoFireTimer;
    /**
     * True while automatic fire should keep running on the attacked sprite.
     */
    public boolean autoFire;
    /**
     * On-foot weapon number, -1 for none; weapons 1 to 5 come from objects of the same type, 6 to
     * 8 from types 14 to 16, and 6 to 8 move into the suit on boarding.
     */
    public byte selectedWeapon;
    /**
     * Milliseconds until another aimed shot; counted down only while fireRequested stays set.
     */
    public int weaponCooldown;
    public int weaponAmmo;
    /**
     * Set by the fire key; cleared when the following cooldown runs out.
     */
    public boolean fireRequested;
    /**
     * Timer and frame of the three-cell lock-on marker drawn on the attacked sprite.
     */
    public int lockTimer;
    public int lockFrame;
    /**
     * Grenade or explosion blast: position, timer and frame; a negative blastTimer means no blast
     * is shown.
     */
    public int blastX;
    public int blastY;
    public int blastTimer;
    public int blastFrame;
    /**
     * Hit effect of the last aimed shot, drawn with the current weapon's image; impactTimer is -1
     * while idle.
     */
    public int impactFrame;
    public int impactX;
    public int impactY;
    public int impactTimer;
    /**
     * Grenades carried, capped at 99; one is spent at the moment it is requested.
     */
    public int grenades;
    /**
     * Set with a throw and applied later in the same tick if a target still exists.
     */
    public boolean grenadeRequested;
    /**
     * Top-left of the view in map pixels; both the update code and drawScene write it, the latter
     * with the clamped value tileMap.draw returns.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Pixels the camera moves per tick towards its target: 2 normally, 10 while a message pans the
     * camera.
     */
    private int cameraSpeed;
    /**
     * Point the camera chases: the player during play, or a pan target during messages.
     */
    private int cameraTargetX;
    private int cameraTargetY;
    /**
     * Hurt overlay timer: 0 idle, set to 1 on a hit, counted up to 500 ms and then back to 0; the
     * health bar turns white while it runs.
     */
    private int hurtTimer;
    /**
     * True while the current message is a camera pan (PS or PE); such messages advance on their
     * own instead of waiting for a key.
     */
    private boolean panningMessage;
    /**
     * Layout of the message and prompt box: height, top edge, portrait width and text top, in
     * pixels.
     */
    public int dialogHeight;
    public int dialogTop;
    public int portraitWidth;
    public int dialogTextY;
    /**
     * Index into levelTexts of the script on show, so it can be marked used when done.
     */
    public int currentTextIndex;
    /**
     * Script handed to showMessage on each frame of state 7; pendingMessage holds the entries not
     * yet shown, messageText the one on screen and messageId its id, and a pendingMessage of "-"
     * means the last entry is showing.
     */
    public String currentText;
    public String messageText;
    public String pendingMessage;
    public String messageId;
    /**
     * When 1, the message overlay blacks out the whole screen first.
     */
    public byte messageBoxMode;
    /**
     * Ten small explosion slots; a slot counts as free once its frame reaches 4, while updates
     * keep advancing frames up to 10 every 100 ms.
     */
    public int[] explosionX;
    public int[] explosionY;
    public int[] explosionTimer;
    public int[] explosionFrame;
    /**
     * Ten larger explosion slots that work like the small ones, drawn only after
     * bigExplosionsActive has been set by the first spawn.
     */
    public int[] bigExplosionX;
    public int[] bigExplosionY;
    public int[] bigExplosionTimer;
    public int[] bigExplosionFrame;
    public boolean bigExplosionsActive;
    /**
     * Tile size in pixels and the number of whole tiles on screen, used by centerCameraOn and
     * every pixel-to-tile division.
     */
    private int tileWidth;
    private int tileHeight;
    private int tilesPerScreenX;
    private int tilesPerScreenY;
    /**
     * Tile ids of the selected layer in row order, used to place sprites and objects at load and
     * on map changes.
     */
    private byte[] tiles;
    /**
     * Seeded from the clock, so spawn offsets and timers differ between runs.
     */
    private Random random;
    /**
     * A* buffers: openHeap lists open node ids, nodeX and nodeY give each node's tile, totalCost
     * and heuristicCost are per node, and nodeState, pathCost, parentX and parentY are per tile.
     * Per-node arrays hold one entry per tile; per-tile tables have an extra row and column.
     */
    public int[] openHeap;
    public int[][] nodeState;
    public int[] nodeX;
    public int[] nodeY;
    public int[][] parentX;
    public int[][] parentY;
    public int[] totalCost;
    public int[][] pathCost;
    public int[] heuristicCost;
    /**
     * Last path found, as x,y pixel pairs of tile centres from the first step to the goal.
     */
    public int[] pathPoints;

    /**
     * Sets every default, builds the boss explosion and weapon effect tables, registers the two
     * text styles, shares the font through GameData.cachedFont and creates the tile map with its
     * five attributes; no stage data is read here, that waits for state 0.
     */
    public MapScene(String text) {
        super(text);
        trackInGame = 0;
        trackBoss = 1;
        trackClear = 2;
        // Names handed to Utils.playMusic, in the order of trackInGame, trackBoss and trackClear.
        trackNames = new String[]{"ingame", "boss", "missionclear"};
        currentTrack = -1;
        playingTrack = -1;
        mutantBossDying = false;
        giantBossDying = false;
        helpScroll = 0;
        optionAtEnd = false;
        loadingTimer = 0;
        missingKeyItems = 0;
        spriteCount = 0;
        visibleCount = 0;
        visibleSpriteIndexes = null;
        attackSprite = -1;
        targetSprite = -1;
        mutantIndex = -1;
        mutantX = 0;
        mutantY = 0;
        mutantBob = 1;
        // Seven x,y pairs. The death sequence adds a big explosion every sixth tick: ticks 6 to 36
        // use pairs 0 to 5, leaving the index at 12, and ticks 42 to 78 walk back from pair 6 to
        // pair 0.
        mutantExplosionOffsets = new int[]{0, 0, 14, 10, 38, 18, 14, 26, 0, 34, 14, 46, 38, 50};
        mutantExplosionIndex = 0;
        markedPosition = new int[]{-1, -1};
        giantX = 50;
        giantY = 50;
        giantAnimTimer = 0;
        giantFrame = 0;
        giantFaceFrame = 0;
        giantTimer = 0;
        giantStrikeCount = 0;
        giantState = 0;
        giantIndex = -1;
        giantSink = 0;
        minionCount = 0;
        // Six x,y pairs around the giant, cycled with a modulo of 12 during its death.
        giantExplosionOffsets = new int[]{-20, 0, 20, 0, -20, 20, 20, 20, -20, 40, 20, 40};
        giantExplosionIndex = 0;
        giantTargetX = 0;
        giantTargetY = 0;
        giantMoveDamage = 100;
        // Entry n names the speaker for a map object of type n in the prompt; entries come partly
        // from the text table and partly from literals.
        speakerNames = new String[]{GameData.texts[59], GameData.texts[60], GameData.texts[61], GameData.texts[62],
                GameData.texts[63], GameData.texts[64], "Ewan", "NEVEC Officer", "Claimh", "Bandero", "Basil", "Joe",
                GameData.texts[65], "a Vital Suit", GameData.texts[66], GameData.texts[61], GameData.texts[64]};
        mapObjectCount = 0;
        dialogChoice = 0;
        interactingObject = null;
        // Pickup box and the twenty-entry pickup arrays; the arrays are reallocated on every map
        // change.
        pickupWidth = 13;
        pickupHeight = 6;
        pickupCount = 0;
        pickupX = new int[20];
        pickupY = new int[20];
        pickupTimers = new int[20];
        pickupActive = new boolean[20];
        pickupValues = new int[20];
        // Start on foot with 100 health; position and facing are set again when the stage loads.
        playerMode = -1;
        playerX = 50;
        playerY = 50;
        playerWidth = 15;
        playerHeight = 19;
        playerSpeed = 2;
        targetRange = Utils.screenWidth - 60;
        suitEnergy = 0;
        suitArmor = 0;
        suitObjectIndex = -1;
        suitWeapon = -1;
        suitAmmo = 0;
        playerHealth = 100;
        thermalEnergy = 0;
        energyTimer = 0;
        startTileX = 0;
        startTileY = 0;
        hitFrame = 0;
        hitFlashFrame = 0;
        playerDirection = 0;
        walkCounter = 0;
        moved = false;
        walkFrameOffset = 0;
        directionFrameOffset = 0;
        muzzleTimer = 0;
        muzzleFrame = 0;
        muzzleX = 0;
        muzzleY = 0;
        muzzleImageOffset = 0;
        muzzle2X = 0;
        muzzle2Y = 0;
        muzzle2ImageOffset = 0;
        muzzleWidth = 0;
        muzzleHeight = 0;
        // Entry n of each table belongs to weapon n; weapon 4, for example, shows image 83 as 18
        // by 17 pixel cells.
        weaponEffectWidths = new byte[]{16, 37, 9, 7, 18, 12, 37, 9, 12};
        weaponEffectHeights = new byte[]{16, 32, 10, 10, 17, 11, 32, 10, 11};
        weaponEffectImages = new byte[]{84, 88, 89, 87, 83, 86, 88, 89, 86};
        fireMode = 0;
        autoFireTimer = 0;
        autoFire = false;
        selectedWeapon = -1;
        weaponCooldown = 0;
        weaponAmmo = 0;
        fireRequested = false;
        lockTimer = 0;
        lockFrame = 0;
        blastX = 0;
        blastY = 0;
        blastTimer = 0;
        blastFrame = -1;
        impactFrame = -1;
        impactX = 0;
        impactY = 0;
        // -1 keeps the impact effect hidden until a shot starts it.
        impactTimer = -1;
        grenades = 0;
        grenadeRequested = false;
        cameraX = 0;
        cameraY = 0;
        cameraSpeed = 2;
        cameraTargetX = 0;
        cameraTargetY = 0;
        hurtTimer = 0;
        panningMessage = false;
        dialogHeight = 90;
        dialogTop = 20;
        portraitWidth = 29;
        dialogTextY = 30;
        currentTextIndex = 0;
        currentText = null;
        messageText = null;
        pendingMessage = null;
        messageId = null;
        messageBoxMode = 0;
        explosionX = new int[10];
        explosionY = new int[10];
        explosionTimer = new int[10];
        explosionFrame = new int[10];
        bigExplosionX = new int[10];
        bigExplosionY = new int[10];
        bigExplosionTimer = new int[10];
        bigExplosionFrame = new int[10];
        bigExplosionsActive = false;
        tileWidth = 12;
        tileHeight = 12;
        // Whole tiles per screen by integer division, 14 across on a 176-pixel screen.
        tilesPerScreenX = Utils.screenWidth / tileWidth;
        tilesPerScreenY = Utils.screenHeight / tileHeight;
        tiles = null;
        random = new Random(System.currentTimeMillis());
        // Blue is the default style; the tags "o" and "b" switch style inside drawn text.
        defaultStyle = blueTextColor;
        registerStyle("o", orangeTextColor);
        registerStyle("b", blueTextColor);
        nameStyle(orangeTextColor, "text_orange");
        nameStyle(blueTextColor, "text_blue");
        // The first scene to run stores its font in GameData.cachedFont, and later scenes take
        // that font instead of their own.
        if (GameData.cachedFont == null) {
            GameData.cachedFont = font;
        } else {
            font = GameData.cachedFont;
        }
        // Each addAttribute call returns a handle for hasAttribute, tileHas and getTileData;
        // triggers, pickups and doors are added with the same argument and exits with a different
        // one.
        tileMap = new TileMap(Utils.screenWidth, Utils.screenHeight, tileWidth, tileHeight);
        solidTileType = tileMap.addAttribute(0);
        triggerTileType = tileMap.addAttribute(1);
        pickupTileType = tileMap.addAttribute(1);
        exitTileType = tileMap.addAttribute(4);
        doorTileType = tileMap.addAttribute(1);
        // state is still 0 here, so the value 4 is always set in updateFlags; clearRedrawFlag
        // removes it again.
        if (state == 0) {
            updateFlags |= 4;
        }
    }

    /**
     * Runs when the scene is shown: after the base class setup it sets a frame interval of 24 and
     * the same update flag as the constructor.
     */
    public final void enter(Event event) {
        super.enter(event);
        setFrameInterval(24);
        updateFlags |= 4;
    }

    /**
     * Advances one tick of the current state; every branch reads the frame time through
     * getDeltaTime, so the timers below are in milliseconds. The value 1 is set in updateFlags on
     * each call.
     */
    public final void updateScene() {
        updateFlags |= 1;
        switch (state) {
            case 0: {
                if (!levelLoaded) {
                    // The first second only accumulates time, so drawScene can put up the loading
                    // text before the long load runs inside this update.
                    if (loadingTimer < 1000) {
                        loadingTimer += getDeltaTime();
                        return;
                    }
                    // Loads the stage's image set; the tile set, sprites and HUD images all come
                    // from it through getImage.
                    loadImages(new Resources().imageSets[GameData.stage], "img", 90, 83145);
                    Levels levels = new Levels();
                    // On normal difficulty a spawner adds a sprite after 4000 ms on stage 4 and
                    // after 6000 ms on other stages.
                    if (GameData.stage == 4) {
                        spawnInterval = pickByDifficulty(6000, 4000, 2000);
                    } else {
                        spawnInterval = pickByDifficulty(8000, 6000, 4000);
                    }
                    thermalEnergy = pickByDifficulty(800, 600, 400);
                    tileMap.setTileset(getImage(Resources.tilesetImageIds[GameData.stage - 1]));
                    // Stage data layout: start tile x and y, layer width and height, then tile
                    // definitions from index 4 onward.
                    int[] stageData = levels.levelData[GameData.stage - 1];
                    tileMap.setLayerSize(stageData[2], stageData[3]);
                    int dataLength;
                    // Each tile definition is a tile id, its attribute bits and a payload of
                    // dataLength entries: one base entry, one more each for trigger, pickup and
                    // door, and four for an exit. A tile with only the exit bit carries 5 payload
                    // entries, so the next definition starts 7 entries later.
                    for (int i = 4; i < stageData.length; i += 2 + dataLength) {
                        dataLength = 1;
                        if (TileMap.hasAttribute(stageData[i + 1], triggerTileType)) {
                            dataLength++;
                        }
                        if (TileMap.hasAttribute(stageData[i + 1], pickupTileType)) {
                            dataLength++;
                        }
                        // exit tiles carry four values: map, tile x, tile y and entry side
                        if (TileMap.hasAttribute(stageData[i + 1], exitTileType)) {
                            dataLength += 4;
                        }
                        if (TileMap.hasAttribute(stageData[i + 1], doorTileType)) {
                            dataLength++;
                        }
                        byte[] attributes = new byte[dataLength];
                        for (int j = 0; j < dataLength; j++) {
                            attributes[j] = (byte) stageData[i + 2 + j];
                        }
                        tileMap.defineTile((byte) stageData[i], stageData[i + 1], attributes);
                    }
                    // Frees garbage from the image load before the whole map file is read into one
                    // array.
                    System.gc();
                    byte[] mapBytes = null;
                    try {
                        // The map file is an int byte count followed by that many bytes; on an
                        // exception the message is printed and mapBytes stays null.
                        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s" + GameData.stage + "Map.bin"));
                        int size = stream.readInt();
                        mapBytes = new byte[size];
                        for (int i = 0; i < size; i++) {
                            mapBytes[i] = stream.readByte();
                        }
                        stream.close();
                    } catch (Exception e) {
                        System.out.println("loading map array" + e);
                    }
                    int offset = 0;
                    // The bytes hold one layer after another: an unsigned width byte, an unsigned
                    // height byte, then width times height tile ids. A width byte read as -56
                    // becomes 200, and a 200 by 30 layer moves the offset on by 6002.
                    while (offset < mapBytes.length) {
                        int layerWidth = mapBytes[offset];
                        if (layerWidth < 0) {
                            layerWidth = 256 + layerWidth;
                        }
                        int layerHeight = mapBytes[offset + 1];
                        if (layerHeight < 0) {
                            layerHeight = 256 + layerHeight;
                        }
                        byte[] layer = new byte[layerWidth * layerHeight];
                        System.arraycopy(mapBytes, offset + 2, layer, 0, layer.length);
                        tileMap.addMap(layerWidth, layerHeight, layer);
                        offset += layer.length + 2;
                    }
                    System.gc();
                    // Start tile from the stage data; both player and camera are placed on it, and
                    // it is kept for restarts.
                    startTileX = stageData[0];
                    startTileY = stageData[1];
                    setPlayerTile(stageData[0], stageData[1]);
                    centerCameraOn(stageData[0], stageData[1]);
                    missingKeyItems = 0;
                    // Fresh per-stage state: four shot slots, no sprites yet and a key balance of
                    // 0.
                    enemyShots = new Sprite[4];
                    enemyShotCount = 0;
                    spriteCount = 0;
                    // Every tile of the selected layer is scanned: pickup tiles spawn a sprite of
                    // the type in their first payload byte at the tile's pixel position, and door
                    // tiles add a map object of the type in theirs.
                    tiles = tileMap.getTiles();
                    for (int i = 0; i < tiles.length; i++) {
                        if (tileMap.tileHas(tiles[i], pickupTileType)) {
                            spawnTileSprite(i, tileMap.getTileData(tiles[i], pickupTileType)[0]);
                        }
                        if (tileMap.tileHas(tiles[i], doorTileType)) {
                            addMapObject(i, tileMap.getTileData(tiles[i], doorTileType)[0]);
                        }
                    }
                    // Sized to the sprite count so far; the visibility pass grows it when needed.
                    visibleSpriteIndexes = new int[spriteCount];
                    // Copies this stage's scripts from the global text table; stage 3, for
                    // example, takes texts 14 to 23.
                    int firstText = levelStartIndexes[GameData.stage - 1];
                    int textCount = levelStartIndexes[GameData.stage] - firstText;
                    levelTexts = new String[textCount];
                    int textIndex = 0;
                    for (int i = firstText; i < firstText + textCount; i++) {
                        levelTexts[textIndex] = GameData.texts[i];
                        textIndex++;
                    }
                    // Removes any used mark left over from an earlier play of the stage.
                    for (int i = 0; i < levelTexts.length; i++) {
                        if (levelTexts[i].startsWith("-")) {
                            levelTexts[i] = levelTexts[i].substring(1);
                        }
                    }
                    // Pathfinding buffers sized for this layer: one node entry per tile, and
                    // per-tile tables one larger in each direction.
                    int mapWidth = tileMap.getWidth(TileMap.IN_TILES);
                    int mapHeight = tileMap.getHeight(TileMap.IN_TILES);
                    int nodeCount = mapWidth * mapHeight;
                    nodeX = new int[nodeCount];
                    nodeY = new int[nodeCount];
                    totalCost = new int[nodeCount];
                    heuristicCost = new int[nodeCount];
                    pathCost = new int[mapWidth + 1][mapHeight + 1];
                    parentX = new int[mapWidth + 1][mapHeight + 1];
                    parentY = new int[mapWidth + 1][mapHeight + 1];
                    levelLoaded = true;
                    textDone = false;
                    // Stages 4 and 9 use the boss track from the start.
                    if (GameData.stage != 4 && GameData.stage != 9) {
                        currentTrack = trackInGame;
                    } else {
                        currentTrack = trackBoss;
                    }
                    // Switches straight to play; the next update starts the track.
                    state = 6;
                    return;
                }
                // Only reached in state 0 after loading has finished; this key mask returns to
                // scene 0 with nextScreen 0.
                if (isKeyPressed(704659472)) {
                    GameData.nextScreen = 0;
                    changeScene(0);
                    return;
                }
                break;
            }
            case 1:
                // One key mask moves the selection back and one forward through the four entries 0
                // to 3, wrapping at both ends.
                if (isKeyPressed(2097153) && --menuSelection < 0) {
                    menuSelection = 3;
                }
                if (isKeyPressed(4194306) && ++menuSelection > 3) {
                    menuSelection = 0;
                }
                // Entry 3 leaves for scene 0 with the music stopped and the stage reset to 0,
                // entry 1 flips GameData.musicMode between 0 and 1 and sound along with it, entry
                // 2 opens the help at its top, and entry 0 returns to play.
                if (isKeyPressed(704659472)) {
                    if (menuSelection == 3) {
                        GameData.nextScreen = 0;
                        changeScene(0);
                        Utils.stopMusic();
                        GameData.stage = 0;
                    } else if (menuSelection == 1) {
                        if (++GameData.musicMode > 1) {
                            GameData.musicMode = 0;
                        }
                        switch (GameData.musicMode) {
                            case 0:
                                Utils.setSoundEnabled(false);
                                break;
                            case 1:
                                Utils.setSoundEnabled(true);
                                break;
                            default:
                                break;
                        }
                    } else if (menuSelection == 2) {
                        state = 11;
                        helpScroll = 0;
                        optionAtEnd = false;
                    } else {
                        state = 6;
                    }
                }
                // This key mask returns to play from any entry.
                if (isKeyPressed(335544320)) {
                    state = 6;
                    return;
                }
                break;
            case 6: {
                // Called every tick; playTrack only starts music when the wanted track differs
                // from the one playing, so stopping audio on pause makes the track start again on
                // return.
                playTrack(currentTrack, 0, -1);
                // Explosion slots advance a frame every 100 ms until frame 10; drawScene only
                // shows frames 0 to 3, and spawnExplosion starts the timer negative so the first
                // frame lasts longer.
                for (int i = 0; i < explosionTimer.length; i++) {
                    if (explosionFrame[i] < 10) {
                        explosionTimer[i] += getDeltaTime();
                        if (explosionTimer[i] > 100) {
                            explosionTimer[i] -= 100;
                            explosionFrame[i]++;
                        }
                    }
                }
                for (int i = 0; i < bigExplosionTimer.length; i++) {
                    if (bigExplosionFrame[i] < 10) {
                        bigExplosionTimer[i] += getDeltaTime();
                        if (bigExplosionTimer[i] > 100) {
                            bigExplosionTimer[i] -= 100;
                            bigExplosionFrame[i]++;
                        }
                    }
                }
                // Opens the in-game menu and stops the music.
                if (isKeyPressed(134217728)) {
                    state = 1;
                    stopAudio();
                }
                // Keys 1, 2, 4 and 8 move by playerSpeed and set the facing; when several are
                // held, the one tested last wins, so holding 1 and 8 faces 3. The position stays
                // inside the map, the bottom edge snapping back 3 pixels and the right edge 1
                // pixel.
                if (isKeyDown(1)) {
                    playerY -= playerSpeed;
                    if (playerY < 0) {
                        playerY = 0;
                    }
                    playerDirection = 0;
                    moved = true;
                }
                if (isKeyDown(2)) {
                    playerY += playerSpeed;
                    if (playerY > tileMap.getHeight(TileMap.IN_PIXELS)) {
                        playerY = tileMap.getHeight(TileMap.IN_PIXELS) - 3;
                    }
                    playerDirection = 5;
                    moved = true;
                }
                if (isKeyDown(4)) {
                    playerX -= playerSpeed;
                    if (playerX < 0) {
                        playerX = 0;
                    }
                    playerDirection = 7;
                    moved = true;
                }
                if (isKeyDown(8)) {
                    playerX += playerSpeed;
                    if (playerX > tileMap.getWidth(TileMap.IN_PIXELS)) {
                        playerX = tileMap.getWidth(TileMap.IN_PIXELS) - 1;
                    }
                    playerDirection = 3;
                    moved = true;
                }
                // walkCounter only grows on ticks with movement, so standing still freezes the
                // walk cell.
                if (moved) {
                    walkCounter++;
                    moved = false;
                }
                // toggle automatic fire at the selected target
                if (isKeyPressed(16)) {
                    // With a target selected, the key starts automatic fire on it or, if already
                    // firing, stops it; without a target it does nothing.
                    if (targetSprite >= 0 && attackSprite < 0) {
                        attackSprite = targetSprite;
                        autoFire = true;
                    } else if (targetSprite >= 0 && attackSprite >= 0) {
                        attackSprite = -1;
                        autoFire = false;
                    }
                }
                // select the previous visible target
                if (isKeyPressed(1024)) {
                    // Only acts while the target is in the visible list: it gets state 1, the
                    // previous visible sprite gets state 2, and automatic fire follows the new
                    // target. With visible slots [3, 7, 9] and target 3, the new target is 9.
                    for (int i = 0; i < visibleCount; i++) {
                        Sprite sprite = sprites[visibleSpriteIndexes[i]];
                        if (visibleSpriteIndexes[i] == targetSprite) {
                            sprite.state = 1;
                            if (i - 1 < 0) {
                                targetSprite = visibleSpriteIndexes[visibleCount - 1];
                            } else {
                                targetSprite = visibleSpriteIndexes[i - 1];
                            }
                            sprites[targetSprite].state = 2;
                            if (attackSprite >= 0) {
                                attackSprite = targetSprite;
                            }
                            targetBlink = 10;
                            break;
                        }
                    }
                }
                // select the next visible target
                if (isKeyPressed(4096)) {
                    // Works like the previous key in the other direction: with visible slots [3,
                    // 7, 9] and target 9, the new target wraps to 3.
                    for (int i = 0; i < visibleCount; i++) {
                        Sprite sprite = sprites[visibleSpriteIndexes[i]];
                        if (visibleSpriteIndexes[i] == targetSprite) {
                            sprite.state = 1;
                            if (i + 1 >= visibleCount) {
                                targetSprite = visibleSpriteIndexes[0];
                            } else {
                                targetSprite = visibleSpriteIndexes[i + 1];
                            }
                            sprites[targetSprite].state = 2;
                            if (attackSprite >= 0) {
                                attackSprite = targetSprite;
                            }
                            targetBlink = 10;
                            break;
                        }
                    }
                }
                // Requests one aimed shot if the current weapon has ammo and a target exists:
                // suitWeapon and suitAmmo while riding, selectedWeapon and weaponAmmo on foot. The
                // press also resumes automatic fire while an attacked sprite is still set.
                if (isKeyPressed(262144)) {
                    if (targetSprite >= 0 && attackSprite >= 0) {
                        autoFire = true;
                    }
                    if (playerMode == 0 ? suitWeapon != -1 && targetSprite >= 0 && suitAmmo > 0
                            : selectedWeapon != -1 && targetSprite >= 0 && weaponAmmo > 0) {
                        fireRequested = true;
                    }
                }
                // Throws a grenade at the target; the grenade is spent here and its hit is applied
                // further down in this same tick.
                if (isKeyPressed(65536)) {
                    if (targetSprite >= 0 && attackSprite >= 0) {
                        autoFire = true;
                    }
                    if (grenades > 0 && targetSprite >= 0) {
                        grenadeRequested = true;
                        grenades--;
                    }
                }
                // leave the vital suit where there is room for it
                if (isKeyPressed(512) && playerMode == 0) {
                    // The suit is set down one player width to the left with its top 33 pixels
                    // above the feet, and both the tile at that top and the tile at the feet must
                    // not be solid. A player at (60, 100) tests column 3 at rows 5 and 8.
                    byte upperTile = tileMap.getTileAt((playerX - playerWidth) / tileWidth, (playerY - 31 - 2) / tileHeight);
                    byte lowerTile = tileMap.getTileAt((playerX - playerWidth) / tileWidth, playerY / tileHeight);
                    if (!TileMap.hasAttribute(tileMap.tileAttributes[upperTile], solidTileType)
                            && !TileMap.hasAttribute(tileMap.tileAttributes[lowerTile], solidTileType)) {
                        // Putting the object back in state 0 with frame 0 makes it enterable again
                        // through the object prompt.
                        mapObjects[suitObjectIndex].x = playerX - playerWidth;
                        mapObjects[suitObjectIndex].y = playerY - 31 - 2;
                        mapObjects[suitObjectIndex].frame = 0;
                        mapObjects[suitObjectIndex].state = 0;
                        playerMode = -1;
                    }
                }
                if (playerMode == 0) {
                    // One energy point per 100 ms while riding; when energy or armour runs below 0
                    // the player is back on foot with a blast shown at their position.
                    energyTimer += getDeltaTime();
                    if (energyTimer > 100) {
                        energyTimer -= 100;
                        suitEnergy--;
                        if (suitEnergy < 0 || suitArmor < 0) {
                            playerMode = -1;
                            blastTimer = 0;
                            blastX = playerX;
                            blastY = playerY;
                        }
                    }
                } else {
                    // On foot without godMode: while health is below 100 and thermal energy
                    // remains, each pass of 100 ms pays 2 thermal energy for 2 health and takes
                    // 200 off the accumulator, so later heals come about every 200 ms. Otherwise
                    // thermal energy drains 1 every 200 ms, and once it is empty health drops 1
                    // every 200 ms, 5 per second.
                    if (!GameData.godMode) {
                        energyTimer += getDeltaTime();
                        if (playerHealth < 100 && thermalEnergy > 0 && energyTimer > 100) {
                            energyTimer -= 200;
                            playerHealth += 2;
                            thermalEnergy -= 2;
                        } else if (energyTimer > 200) {
                            energyTimer -= 200;
                            thermalEnergy--;
                            if (thermalEnergy < 0) {
                                thermalEnergy = 0;
                                playerHealth--;
                            }
                        }
                    }
                    // At 0 health a two-entry script opens: an L7 message with the death text,
                    // then an EG entry, which sends showMessage to the retry prompt.
                    if (playerHealth <= 0) {
                        state = 7;
                        currentText = "#L7 " + GameData.texts[50] + " #EG ";
                    }
                }
                // While firing, the player faces the attacked sprite, aiming from a point
                // playerHeight above the feet to the sprite's centre.
                if (attackSprite >= 0) {
                    Sprite target = sprites[attackSprite];
                    playerDirection = getDirection(playerX, playerY - playerHeight, target.x, target.getCenterY());
                }
                // The camera chases the point that centres the player, cameraSpeed pixels per axis
                // per tick. With centerX 88 and playerX 300 the goal is 212, so a camera at 200
                // moves to 202. Horizontal limits apply only when the map is wider than the
                // screen; vertical limits always apply, and tileMap.draw clamps again.
                cameraTargetX = playerX;
                cameraTargetY = playerY;
                if (cameraX > cameraTargetX - Utils.centerX) {
                    cameraX -= cameraSpeed;
                    if (tileMap.getWidth(TileMap.IN_PIXELS) > Utils.screenWidth && cameraX < 0) {
                        cameraX = 0;
                    }
                }
                if (cameraX < cameraTargetX - Utils.centerX) {
                    cameraX += cameraSpeed;
                    if (tileMap.getWidth(TileMap.IN_PIXELS) > Utils.screenWidth
                            && cameraX > tileMap.getWidth(TileMap.IN_PIXELS) - Utils.screenWidth) {
                        cameraX = tileMap.getWidth(TileMap.IN_PIXELS) - Utils.screenWidth;
                    }
                }
                if (cameraY > cameraTargetY - Utils.centerY) {
                    cameraY -= cameraSpeed;
                    if (cameraY < 0) {
                        cameraY = 0;
                    }
                }
                if (cameraY < cameraTargetY - Utils.centerY) {
                    cameraY += cameraSpeed;
                    if (cameraY > tileMap.getHeight(TileMap.IN_PIXELS) - Utils.screenHeight) {
                        cameraY = tileMap.getHeight(TileMap.IN_PIXELS) - Utils.screenHeight;
                    }
                }
                // push the player back out of solid tiles
                int upOffset = -(playerHeight / 4);
                int verticalOffset = 0;
                int leftOffset = -(playerWidth / 3);
                int rightOffset = playerWidth / 3;
                // On foot the side probes sit a third of the width out and the top probe a quarter
                // of the height up, 5 and 4 pixels with the default size; the suit's larger body
                // uses fixed offsets.
                if (playerMode == 0) {
                    upOffset = -15;
                    verticalOffset = -15;
                    leftOffset = -13;
                    rightOffset = 9;
                }
                // A probe tile that is solid while the paired key mask is held pushes the player
                // back by playerSpeed, undoing this tick's step in that direction.
                byte tile = tileMap.getTileAt((playerX + leftOffset) / tileWidth, (playerY + verticalOffset) / tileHeight);
                if (TileMap.hasAttribute(tileMap.tileAttributes[tile], solidTileType) && isKeyDown(8388612)) {
                    playerX += playerSpeed;
                }
                tile = tileMap.getTileAt((playerX + rightOffset) / tileWidth, (playerY + verticalOffset) / tileHeight);
                if (TileMap.hasAttribute(tileMap.tileAttributes[tile], solidTileType) && isKeyDown(16777224)) {
                    playerX -= playerSpeed;
                }
                tile = tileMap.getTileAt(playerX / tileWidth, (playerY + upOffset) / tileHeight);
                if (TileMap.hasAttribute(tileMap.tileAttributes[tile], solidTileType) && isKeyDown(2097153)) {
                    playerY += playerSpeed;
                }
                tile = tileMap.getTileAt(playerX / tileWidth, (playerY + verticalOffset) / tileHeight);
                if (TileMap.hasAttribute(tileMap.tileAttributes[tile], solidTileType) && isKeyDown(4194306)) {
                    playerY -= playerSpeed;
                }
                // A trigger tile's first payload byte indexes levelTexts, and a script not yet
                // used opens the message state. textDone, set when a key item is taken and cleared
                // on map change, keeps play going instead.
                byte currentTile = tileMap.getTileAt(playerX / tileWidth, playerY / tileHeight);
                if (TileMap.hasAttribute(tileMap.tileAttributes[currentTile], triggerTileType)) {
                    currentTextIndex = tileMap.getTileData(currentTile, triggerTileType)[0];
                    if (!levelTexts[currentTextIndex].startsWith("-")) {
                        state = 7;
                        currentText = levelTexts[currentTextIndex];
                    }
                    if (textDone) {
                        state = 6;
                    }
                }
                // && binds tighter than ||, so a restart request runs this block on its own, while
                // a normal exit needs an exit tile, a state not already switched to a message, and
                // no key items outstanding.
                if (TileMap.hasAttribute(tileMap.tileAttributes[currentTile], exitTileType) && state != 7 && missingKeyItems == 0
                        || restartRequested) {
                    byte[] exitData = new byte[4];
                    int restartTileX = -1;
                    int restartTileY = -1;
                    // A restart puts the player on the stage start tile in map 0 with health and
                    // energy restored, and unmarks every script.
                    if (restartRequested) {
                        restartRequested = false;
                        playerHealth = 100;
                        thermalEnergy = 800;
                        hurtTimer = 0;
                        exitData[0] = 0;
                        exitData[1] = -1;
                        exitData[2] = -1;
                        restartTileX = startTileX;
                        restartTileY = startTileY;
                        exitData[3] = 0;
                        for (int i = 0; i < levelTexts.length; i++) {
                            if (levelTexts[i].startsWith("-")) {
                                levelTexts[i] = levelTexts[i].substring(1);
                            }
                        }
                        weaponAmmo = 0;
                        grenades = 0;
                    } else {
                        // Exit payload: map index, target tile x and y, then an entry side from 1
                        // to 4.
                        exitData = tileMap.getTileData(currentTile, exitTileType);
                    }
                    // A target of -1,-1 means the restart tile.
                    if (exitData[1] == -1 && exitData[2] == -1) {
                        centerCameraOn(restartTileX, restartTileY);
                    } else {
                        centerCameraOn(exitData[1], exitData[2]);
                    }
                    System.out.println("currentTile= " + currentTile
                            + " tilesManager.transitMap ___________________________________________");
                    // Switches the tile map to the target layer before the player is placed in it.
                    tileMap.selectMap(exitData[0]);
                    if (exitData[1] == -1 && exitData[2] == -1) {
                        setPlayerTile(restartTileX, restartTileY);
                    } else {
                        setPlayerTile(exitData[1], exitData[2]);
                    }
                    // The entry side shifts the final camera centre by five tiles; side 1 centres
                    // five tiles to the right of the arrival tile.
                    int shiftX = 0;
                    int shiftY = 0;
                    switch (exitData[3]) {
                        case 1:
                            shiftX = 5;
                            break;
                        case 2:
                            shiftX = -5;
                            break;
                        case 3:
                            shiftY = 5;
                            break;
                        case 4:
                            shiftY = -5;
                            break;
                        default:
                            break;
                    }
                    if (exitData[1] == -1 && exitData[2] == -1) {
                        centerCameraOn(restartTileX + shiftX, restartTileY + shiftY);
                    } else {
                        centerCameraOn(exitData[1] + shiftX, exitData[2] + shiftY);
                    }
                    // While riding, the suit object is kept so it can be put into the new object
                    // list.
                    Sprite suit = null;
                    if (playerMode == 0) {
                        suit = mapObjects[suitObjectIndex];
                    }
                    // The pickup and shot arrays are dropped and garbage-collected before the new
                    // ones are made.
                    pickupX = null;
                    pickupY = null;
                    pickupValues = null;
                    pickupTimers = null;
                    pickupActive = null;
                    enemyShots = null;
                    System.gc();
                    pickupX = new int[20];
                    pickupY = new int[20];
                    pickupValues = new int[20];
                    pickupTimers = new int[20];
                    pickupActive = new boolean[20];
                    // Everything tied to the old layer is reset: pickups, shots, targeting,
                    // sprites and objects.
                    textDone = false;
                    enemyShots = new Sprite[4];
                    enemyShotCount = 0;
                    attackSprite = -1;
                    targetSprite = -1;
                    spriteCount = 0;
                    mapObjectCount = 0;
                    mapObjects = new Sprite[10];
                    tiles = tileMap.getTiles();
                    for (int i = 0; i < tiles.length; i++) {
                        if (tileMap.tileHas(tiles[i], pickupTileType)) {
                            spawnTileSprite(i, tileMap.getTileData(tiles[i], pickupTileType)[0]);
                        }
                        if (tileMap.tileHas(tiles[i], doorTileType)) {
                            addMapObject(i, tileMap.getTileData(tiles[i], doorTileType)[0]);
                        }
                    }
                    // Adds a type-14 object through addMapObject's off-map path at (-500, -500).
                    addMapObject(-1, (byte) 14);
                    if (playerMode == 0) {
                        // The suit takes the index the next addMapObject call fills.
                        suitObjectIndex = mapObjectCount;
                        addMapObject(-1, (byte) 14); // a slot after the map's own objects, taken by the suit
                        mapObjects[suitObjectIndex] = suit;
                    }
                    autoFire = false;
                    // Path buffers are resized for the new layer, since layers can differ in size.
                    visibleSpriteIndexes = new int[spriteCount];
                    int mapWidth = tileMap.getWidth(TileMap.IN_TILES);
                    int mapHeight = tileMap.getHeight(TileMap.IN_TILES);
                    int nodeCount = mapWidth * mapHeight;
                    nodeX = new int[nodeCount];
                    nodeY = new int[nodeCount];
                    totalCost = new int[nodeCount];
                    heuristicCost = new int[nodeCount];
                    pathCost = new int[mapWidth + 1][mapHeight + 1];
                    parentX = new int[mapWidth + 1][mapHeight + 1];
                    parentY = new int[mapWidth + 1][mapHeight + 1];
                }
                // Finds the first on-screen object in state 0 whose box holds the player point. On
                // foot this opens the prompt (state 8) and, except for the suit, shows the
                // object's next image cell; riding opens nothing. Either way held keys push the
                // player back a step.
                interactingObject = null;
                for (int i = 0; i < mapObjectCount; i++) {
                    Sprite object = mapObjects[i];
                    if (object.offScreen || object.state != 0 || playerX < object.x || playerX > object.x + object.width
                            || playerY < object.y || playerY > object.y + object.height) {
                        continue;
                    }
                    interactingObject = object;
                    if (playerMode != 0) {
                        if (interactingObject.type != 13) {
                            interactingObject.frame = interactingObject.width;
                        }
                        state = 8;
                    }
                    if (isKeyDown(2097153)) {
                        playerY += playerSpeed;
                    }
                    if (isKeyDown(4194306)) {
                        playerY -= playerSpeed;
                    }
                    if (isKeyDown(8388612)) {
                        playerX += playerSpeed;
                    }
                    if (isKeyDown(16777224)) {
                        playerX -= playerSpeed;
                    }
                    break;
                }
                // Handles at most one pickup per tick. A pickup is collected when the player point
                // lies within 3 pixels beyond either side of its 13-pixel width and up to 11
                // pixels below its top; its value goes to suit or thermal energy, capped at 9999.
                // Uncollected pickups expire after 10 s, and either way the last entry fills the
                // freed slot.
                int pickupIndex = 0;
                while (pickupIndex < pickupCount) {
                    if (pickupActive[pickupIndex] && playerX >= pickupX[pickupIndex] - 3
                            && playerX <= pickupX[pickupIndex] + pickupWidth + 3 && playerY >= pickupY[pickupIndex]
                            && playerY <= pickupY[pickupIndex] + pickupHeight + 5) {
                        pickupX[pickupIndex] = pickupX[pickupCount - 1];
                        pickupY[pickupIndex] = pickupY[pickupCount - 1];
                        pickupActive[pickupIndex] = pickupActive[pickupCount - 1];
                        pickupTimers[pickupIndex] = pickupTimers[pickupCount - 1];
                        pickupCount--;
                        if (playerMode == 0) {
                            suitEnergy += pickupValues[pickupIndex];
                            if (suitEnergy > 9999) {
                                suitEnergy = 9999;
                            }
                        } else {
                            thermalEnergy += pickupValues[pickupIndex];
                            if (thermalEnergy > 9999) {
                                thermalEnergy = 9999;
                            }
                        }
                        pickupValues[pickupIndex] = pickupValues[pickupCount];
                        break;
                    }
                    pickupTimers[pickupIndex] += getDeltaTime();
                    if (pickupTimers[pickupIndex] < 10000) {
                        pickupIndex++;
                        continue;
                    }
                    pickupX[pickupIndex] = pickupX[pickupCount - 1];
                    pickupY[pickupIndex] = pickupY[pickupCount - 1];
                    pickupActive[pickupIndex] = pickupActive[pickupCount - 1];
                    pickupTimers[pickupIndex] = pickupTimers[pickupCount - 1];
                    pickupValues[pickupIndex] = pickupValues[pickupCount - 1];
                    pickupCount--;
                    break;
                }
                // Rebuilds the visible list from sprites not in state 3, 4 or 10 whose radius
                // overlaps a circle of targetRange around the player. A target that drops out is
                // cleared, and automatic fire leaves attackSprite at -2 so it moves on to the next
                // target.
                visibleCount = 0;
                for (int i = 0; i < spriteCount; i++) {
                    Sprite sprite = sprites[i];
                    if (sprite != null && sprite.state != 4 && sprite.state != 10 && sprite.state != 3) {
                        if (circlesOverlap(playerX, playerY, targetRange, sprite.x, sprite.getCenterY(), sprite.radius)) {
                            if (visibleCount >= visibleSpriteIndexes.length) {
                                int[] grown = new int[visibleCount + 5];
                                System.arraycopy(visibleSpriteIndexes, 0, grown, 0, visibleSpriteIndexes.length);
                                visibleSpriteIndexes = grown;
                            }
                            visibleSpriteIndexes[visibleCount] = i;
                            visibleCount++;
                        } else if (targetSprite == i) {
                            targetSprite = -1;
                            attackSprite = autoFire ? -2 : -1;
                        }
                    }
                }
                // With nothing visible, automatic fire ends.
                if (visibleCount <= 0) {
                    attackSprite = -1;
                    autoFire = false;
                }
                // pick the nearest living target
                if (targetSprite < 0 && visibleCount > 0) {
                    // Looks for the living visible sprite with the smallest positive squared
                    // distance; the first living one is taken unconditionally, and if none is
                    // alive the first visible entry stays the pick.
                    int nearestIndex = 0;
                    int nearestDistance = -1;
                    for (int i = 0; i < visibleCount; i++) {
                        int distance;
                        if (sprites[visibleSpriteIndexes[i]].health > 0
                                && ((distance = distanceSquaredToPlayer(sprites[visibleSpriteIndexes[i]])) < nearestDistance
                                && distance > 0 || nearestDistance == -1)) {
                            nearestIndex = i;
                            nearestDistance = distance;
                        }
                    }
                    // A sprite in state 10 is not taken as target, though targetBlink is still
                    // reset.
                    if (sprites[visibleSpriteIndexes[nearestIndex]].state != 10) {
                        targetSprite = visibleSpriteIndexes[nearestIndex];
                    }
                    targetBlink = 10;
                    if (attackSprite == -2) {
                        attackSprite = targetSprite;
                    }
                }
                if (attackSprite >= 0) {
                    // Automatic fire hits every 500 ms for 30 damage riding or 10 on foot, with a
                    // hit flash; a 60-health sprite falls to six hits on foot, three seconds. The
                    // lock marker cycles three cells every 150 ms and the muzzle three frames
                    // every 50 ms, of which drawPlayer draws the first two.
                    Sprite target = sprites[attackSprite];
                    switch (fireMode) {
                        case 0:
                            autoFireTimer += getDeltaTime();
                            if (autoFireTimer > 500) {
                                autoFireTimer -= 500;
                                if (playerMode == 0) {
                                    target.health -= 30;
                                    target.startFlash(25);
                                } else {
                                    target.health -= 10;
                                    target.startFlash(15);
                                }
                                if (target.health <= 0) {
                                    attackSprite = -2;
                                    targetSprite = -1;
                                }
                            }
                            lockTimer += getDeltaTime();
                            if (lockTimer > 150) {
                                lockTimer -= 150;
                                lockFrame++;
                                if (lockFrame >= 3) {
                                    lockFrame = 0;
                                }
                            }
                            muzzleTimer += getDeltaTime();
                            if (muzzleTimer > 50) {
                                muzzleTimer -= 50;
                                muzzleFrame++;
                                if (muzzleFrame >= 3) {
                                    muzzleFrame = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // A shot fires on the first tick with no cooldown left while a target exists and
                // sets that weapon's cooldown; the request stays set while the cooldown runs down
                // and clears when it reaches 0, so each press gives one shot.
                if (fireRequested) {
                    if (weaponCooldown > 0) {
                        weaponCooldown -= getDeltaTime();
                        if (weaponCooldown <= 0) {
                            fireRequested = false;
                        }
                    } else if (targetSprite >= 0) {
                        // Riding uses the suit's weapon and ammo; the effect is placed at the
                        // target's centre.
                        byte weapon = selectedWeapon;
                        if (playerMode == 0) {
                            suitAmmo--;
                            weapon = suitWeapon;
                        } else {
                            weaponAmmo--;
                        }
                        impactX = sprites[targetSprite].x;
                        impactY = sprites[targetSprite].getCenterY();
                        impactTimer = 0;
                        // Damage and cooldown per weapon: 1 hits 150 per 3 s, 2 hits 40 per
                        // second, 3 hits 25 but kills types 13 and 14 outright, 4 hits 60 or 150
                        // against type 11, 5 hits 20 per 500 ms, 6 hits 250 per 5 s, 7 hits 60 per
                        // 750 ms, 8 hits 45 per 500 ms.
                        switch (weapon) {
                            case 1:
                                weaponCooldown = 3000;
                                sprites[targetSprite].health -= 150;
                                break;
                            case 2:
                                weaponCooldown = 1000;
                                sprites[targetSprite].health -= 40;
                                break;
                            case 3:
                                weaponCooldown = 1000;
                                sprites[targetSprite].health -= 25;
                                if (sprites[targetSprite].type != 13 && sprites[targetSprite].type != 14) {
                                    break;
                                }
                                sprites[targetSprite].health = 0;
                                break;
                            case 4:
                                weaponCooldown = 2000;
                                sprites[targetSprite].health -= 60;
                                if (sprites[targetSprite].type == 11) {
                                    sprites[targetSprite].health -= 90;
                                }
                                break;
                            case 5:
                                weaponCooldown = 500;
                                sprites[targetSprite].health -= 20;
                                break;
                            case 6:
                                weaponCooldown = 5000;
                                sprites[targetSprite].health -= 250;
                                break;
                            case 7:
                                weaponCooldown = 750;
                                sprites[targetSprite].health -= 60;
                                break;
                            case 8:
                                weaponCooldown = 500;
                                sprites[targetSprite].health -= 45;
                                break;
                            default:
                                break;
                        }
                        // A kill clears the target; under automatic fire it also ends the fire and
                        // sets attackSprite to -2, so the next chosen target is attacked.
                        if (sprites[targetSprite].health <= 0) {
                            targetSprite = -1;
                            if (autoFire) {
                                attackSprite = -2;
                                autoFire = false;
                            } else {
                                attackSprite = -1;
                            }
                        }
                        // An empty on-foot weapon is put away.
                        if (weaponAmmo == 0) {
                            selectedWeapon = -1;
                        }
                    }
                }
                // The grenade deals 100 damage and shows a blast at the target's foot point; a
                // killed sprite's frame timer restarts for its death animation.
                if (grenadeRequested && targetSprite >= 0) {
                    grenadeRequested = false;
                    blastTimer = 0;
                    blastX = sprites[targetSprite].x;
                    blastY = sprites[targetSprite].y;
                    sprites[targetSprite].health -= 100;
                    if (sprites[targetSprite].health <= 0) {
                        sprites[targetSprite].frameTimer = 0;
                        targetSprite = -1;
                        if (autoFire) {
                            attackSprite = -2;
                            autoFire = false;
                        } else {
                            attackSprite = -1;
                        }
                    }
                }
                // The blast shows three frames of 200 ms, then blastTimer returns to -1.
                if (blastTimer >= 0) {
                    blastTimer += getDeltaTime();
                    if (blastTimer > 200) {
                        blastTimer -= 200;
                        blastFrame++;
                        if (blastFrame > 2) {
                            blastFrame = 0;
                            blastTimer = -1;
                        }
                    }
                }
                // The impact effect shows three frames of 150 ms, then hides.
                if (impactTimer >= 0) {
                    impactTimer += getDeltaTime();
                    if (impactTimer > 150) {
                        impactTimer -= 150;
                        impactFrame++;
                        if (impactFrame > 2) {
                            impactFrame = 0;
                            impactTimer = -1;
                        }
                    }
                }
                // Runs every sprite not yet removed (state 4): death handling, per-type behaviour,
                // movement, contact damage and animation. Shared params: [0] pickup value dropped
                // on death, [1] contact cooldown, [2] milliseconds per frame, [3] death frame, [4]
                // frame count; higher entries differ by type.
                for (int i = 0; i < spriteCount; i++) {
                    Sprite sprite = sprites[i];
                    if (sprite == null || sprite.state == 4) {
                        continue;
                    }
                    // While a boss dies, every other sprite is killed; the mutant spares only type
                    // 16 and the giant only type 5.
                    if (mutantBossDying && sprite.type != 16 || giantBossDying && sprite.type != 5) {
                        sprite.health = 0;
                    }
                    sprite.frameTimer += getDeltaTime();
                    // State 3 is the death animation: after 500 ms the sprite becomes state 4,
                    // freeing its slot, and drops a pickup worth params[0] within a pixel of its
                    // centre if a pickup slot is free.
                    if (sprite.state == 3) {
                        if (sprite.frameTimer > 500) {
                            sprite.state = 4;
                            if (sprite.params[0] > 0 && pickupCount < pickupTimers.length) {
                                pickupTimers[pickupCount] = 0;
                                pickupX[pickupCount] = sprite.x + randomRange(-1, 1);
                                pickupY[pickupCount] = sprite.getCenterY() + randomRange(-1, 1);
                                pickupActive[pickupCount] = true;
                                pickupValues[pickupCount] = sprite.params[0];
                                pickupCount++;
                            }
                            if (sprite.type == 4) {
                                minionCount--;
                            }
                        }
                        // A dying type 1 clears the shot slots whose sprite is in state 3, its own
                        // included.
                        if (sprite.type == 1) {
                            for (int j = 0; j < enemyShotCount; j++) {
                                if (enemyShots[j] != null && enemyShots[j].state == 3) {
                                    enemyShots[j] = null;
                                }
                            }
                        }
                    } else if (sprite.health <= 0) {
                        // A sprite reaching 0 health starts dying here: most types switch to state
                        // 3 at their death frame, types 13 and 14 switch to death image 43, type
                        // 15 sets off a blast, and the default case adds a small explosion. Type
                        // 16 has its own sequence.
                        switch (sprite.type) {
                            case 0:
                                sprite.state = 3;
                                sprite.frame = sprite.params[3];
                                sprite.frameTimer = 0;
                                break;
                            case 1:
                                sprite.state = 3;
                                sprite.frame = sprite.params[3];
                                sprite.frameTimer = 0;
                                break;
                            case 5:
                                sprite.state = 3;
                                sprite.frame = sprite.params[3];
                                sprite.frameTimer = 0;
                                break;
                            case 13:
                            case 14:
                                sprite.state = 3;
                                sprite.imageId = 43;
                                sprite.frame = 0;
                                sprite.frameTimer = 0;
                                break;
                            case 15:
                                sprite.state = 3;
                                blastTimer = 1;
                                blastX = sprite.x;
                                blastY = sprite.y;
                                break;
                            case 16:
                                // the mutant boss blows up piece by piece before the mission ends
                                if (mutantDeathCounter < 80) {
                                    mutantDeathCounter++;
                                    visibleCount = 0;
                                    attackSprite = -1;
                                    targetSprite = -1;
                                    // Every sixth tick adds a big explosion; from tick 40 on, the
                                    // offsets are walked backwards and an x offset of 0 is drawn
                                    // at 43 instead.
                                    if (mutantDeathCounter % 6 == 0) {
                                        if (mutantDeathCounter < 40) {
                                            spawnBigExplosion(sprite.x + mutantExplosionOffsets[mutantExplosionIndex] - 10,
                                                    sprite.y - mutantExplosionOffsets[mutantExplosionIndex + 1] - 20);
                                            mutantExplosionIndex += 2;
                                        } else {
                                            int offsetX = mutantExplosionOffsets[mutantExplosionIndex];
                                            if (offsetX == 0) {
                                                offsetX = 43;
                                            } else if (offsetX == 43) {
                                                offsetX = 0;
                                            }
                                            spawnBigExplosion(sprite.x + offsetX - 10,
                                                    sprite.y - mutantExplosionOffsets[mutantExplosionIndex + 1] - 20);
                                            mutantExplosionIndex -= 2;
                                        }
                                    }
                                    // At tick 40 the other sprites start dying through
                                    // mutantBossDying.
                                    if (mutantDeathCounter == 40) {
                                        mutantBossDying = true;
                                    }
                                    break;
                                }
                                // Ticks 80 to 159 switch to the mission clear track; at 160 the
                                // sprite dies and the closing script texts[46] opens.
                                if (mutantDeathCounter < 160) {
                                    currentTrack = trackClear;
                                    mutantDeathCounter++;
                                    break;
                                }
                                sprite.state = 3;
                                state = 7;
                                currentText = GameData.texts[46];
                                break;
                            default:
                                sprite.state = 3;
                                spawnExplosion(sprite.x, sprite.y);
                                sprite.frame = sprite.params[3];
                                sprite.frameTimer = 0;
                                break;
                        }
                    } else {
                        // Behaviour runs for sprites on screen, in state 11, or on stage 4;
                        // drawSprites sets offScreen while drawing.
                        if (GameData.stage == 4 || !sprite.offScreen || sprite.state == 11) {
                            switch (sprite.type) {
                                case 0:
                                case 4:
                                    // Types 0 and 4 wait without a path until their timer reaches
                                    // 2000 ms, then search a path to the player and restart the
                                    // timer at a random 0 to 1500 ms. A path is dropped when the
                                    // sprite goes off screen or stands inside the box around a
                                    // shot sprite.
                                    if (sprite.path == null) {
                                        if (sprite.timer >= 2000) {
                                            sprite.clearPath();
                                            findPath(sprite.x, sprite.y, playerX, playerY, i);
                                            sprite.timer = randomRange(0, 1500);
                                            break;
                                        }
                                        if (sprite.timer < 1000 && sprite.timer + getDeltaTime() >= 1000) {
                                            sprite.startFlash(20);
                                            break;
                                        }
                                        sprite.timer += getDeltaTime();
                                        break;
                                    }
                                    if (sprite.offScreen && sprite.path != null) {
                                        sprite.clearPath();
                                    }
                                    for (int j = 0; j < enemyShotCount; j++) {
                                        if (enemyShots[j] != null && isInRect(sprite.x, sprite.y,
                                                enemyShots[j].x - (enemyShots[j].width >> 1) - 5,
                                                enemyShots[j].y - enemyShots[j].height, enemyShots[j].width + 10,
                                                enemyShots[j].height)) {
                                            sprite.clearPath();
                                        }
                                    }
                                    break;
                                // Type 1 drops on the player. With params[9] at 0 it waits until
                                // the player is below it, within its width and up to 80 pixels
                                // plus its height under its y, then counts to 2000 ms. The dive
                                // moves 5 pixels down and 2 towards the player per tick while
                                // params[8] climbs by 4 past 50, 13 ticks or 65 pixels, then
                                // climbs back the same way towards its start x in params[5] and
                                // resets.
                                case 1:
                                    if (sprite.params[10] == 1) {
                                        sprite.params[9] += getDeltaTime();
                                        if (sprite.params[9] > 500) {
                                            sprite.params[9] = 0;
                                            sprite.params[11] = 28;
                                            sprite.params[10] = 0;
                                        }
                                        break;
                                    }
                                    if (sprite.params[9] > 0) {
                                        if (sprite.params[9] >= 2000) {
                                            if (sprite.params[8] <= 50) {
                                                sprite.params[10] = 2;
                                                sprite.y += 5;
                                                sprite.params[8] += 4;
                                                sprite.x = sprite.x > playerX ? sprite.x - 2 : sprite.x + 2;
                                                if (sprite.params[8] > 40) {
                                                    sprite.frame = 2;
                                                }
                                                break;
                                            }
                                            if (sprite.params[8] <= 100) {
                                                sprite.y -= 5;
                                                sprite.params[8] += 4;
                                                sprite.x = sprite.x > sprite.params[5] ? sprite.x - 2 : sprite.x + 2;
                                                if (sprite.params[8] < 600) {
                                                    sprite.frame = 3;
                                                }
                                                break;
                                            }
                                            sprite.params[8] = 0;
                                            sprite.params[9] = 0;
                                            sprite.params[10] = 0;
                                            break;
                                        }
                                        sprite.params[9] += getDeltaTime();
                                        break;
                                    }
                                    if (playerX > sprite.x - (sprite.width >> 1)
                                            && playerX < sprite.x - (sprite.width >> 1) + sprite.width && playerY > sprite.y
                                            && playerY < sprite.y + 80 + sprite.height) {
                                        sprite.params[9] = 1;
                                    }
                                    break;
                                // Types 2 and 3 hold frame 0 for the first second, then play once
                                // and vanish; type 3, with 1 health, leaves a type-4 minion
                                // behind. Both start in state 10, which keeps them out of the
                                // target list.
                                case 2:
                                case 3:
                                    sprite.timer += getDeltaTime();
                                    if (sprite.timer > 1000) {
                                        if (sprite.frame >= sprite.params[4] - 1) {
                                            if (sprite.health == 1) {
                                                spawnSprite(sprite.x, sprite.y, (byte) 4);
                                            }
                                            sprite.health = 0;
                                            sprite.state = 4;
                                        }
                                        break;
                                    }
                                    sprite.frame = 0;
                                    sprite.frameTimer = 0;
                                    break;
                                // Type 6 keeps up to four children in params[5..8]; once its timer
                                // passes spawnInterval it spawns a type 0 into the first slot that
                                // is empty or whose sprite is dead.
                                case 6:
                                    sprite.timer += getDeltaTime();
                                    if (sprite.timer > spawnInterval) {
                                        for (int j = 0; j < 4; j++) {
                                            if (sprite.params[5 + j] < 0 || sprites[sprite.params[5 + j]].health <= 0
                                                    && sprites[sprite.params[5 + j]].state == 4) {
                                                sprite.params[5 + j] = spawnSprite(sprite.x, sprite.y, (byte) 0);
                                                break;
                                            }
                                        }
                                        sprite.timer -= 4000;
                                    }
                                    break;
                                // Type 7 moves vertically by params[5] per tick, starting at 4
                                // down. On reaching the bottom of the view or the top limit, 0 or
                                // -cameraY when the camera lies above the map, it turns around at
                                // 1 pixel per tick, so only the first leg is fast.
                                case 7: {
                                    int nextY = sprite.y + sprite.params[5];
                                    if (cameraY < 0) {
                                        if (sprite.params[5] > 0) {
                                            if (nextY > mapViewBottom) {
                                                sprite.params[5] = -1;
                                                break;
                                            }
                                        } else {
                                            if (nextY < -cameraY) {
                                                sprite.params[5] = 1;
                                                break;
                                            }
                                        }
                                    } else if (sprite.params[5] > 0) {
                                        if (nextY > mapViewBottom) {
                                            sprite.params[5] = -1;
                                            break;
                                        }
                                    } else {
                                        if (nextY < 0) {
                                            sprite.params[5] = 1;
                                            break;
                                        }
                                    }
                                    sprite.y = nextY;
                                    break;
                                }
                                // Type 8 spawns a type 7 every 3000 ms into the first free one of
                                // four child slots.
                                case 8:
                                    sprite.timer += getDeltaTime();
                                    if (sprite.timer > 3000) {
                                        for (int j = 0; j < 4; j++) {
                                            if (sprite.params[5 + j] < 0 || sprites[sprite.params[5 + j]].health <= 0
                                                    && sprites[sprite.params[5 + j]].state == 4) {
                                                sprite.params[5 + j] = spawnSprite(sprite.x, sprite.y, (byte) 7);
                                                break;
                                            }
                                        }
                                        sprite.timer -= 3000;
                                    }
                                    break;
                                // Type 9 lengthens its animation to six frames every 6 s; when
                                // that run reaches its last frame it returns to three frames and
                                // drops five type-10 sprites within 30 pixels of the player.
                                case 9:
                                    sprite.timer += getDeltaTime();
                                    if (sprite.timer > 6000) {
                                        sprite.timer -= 6000;
                                        sprite.params[4] = 6;
                                    }
                                    if (sprite.params[4] == 6 && sprite.frame >= sprite.params[4] - 1) {
                                        sprite.params[4] = 3;
                                        for (int j = 0; j < 5; j++) {
                                            spawnSprite(playerX + randomRange(-30, 30), playerY + randomRange(-30, 30), (byte) 10);
                                        }
                                    }
                                    break;
                                // Type 10 holds frame 0 for 2 s, then plays once and vanishes; its
                                // contact only hurts after frame 0.
                                case 10:
                                    sprite.timer += getDeltaTime();
                                    if (sprite.timer >= 2000) {
                                        if (sprite.frame >= sprite.params[4] - 1) {
                                            sprite.health = 0;
                                            sprite.state = 4;
                                        }
                                        break;
                                    }
                                    sprite.frame = 0;
                                    sprite.frameTimer = 0;
                                    break;
                                // Type 11 bursts when the player comes within 25 pixels of its box
                                // while it is in state 11: the player loses 200 armour riding or
                                // 80 health on foot unless godMode, and it switches to image 41
                                // with four frames. While alive it keeps up to two type-12
                                // children in params[5..6], one spawn per 3 s.
                                case 11:
                                    if (sprite.health > 0) {
                                        if (isInRect(playerX, playerY - 10, sprite.x - (sprite.width >> 1) - 25,
                                                sprite.y - sprite.height - 25, sprite.width + 50, sprite.height + 50)
                                                && sprite.state == 11) {
                                            sprite.health = 0;
                                            hurtTimer = 1;
                                            if (!GameData.godMode) {
                                                if (playerMode == 0) {
                                                    suitArmor -= 200;
                                                } else {
                                                    playerHealth -= 80;
                                                }
                                            }
                                            sprite.imageId = 41;
                                            sprite.params[4] = 4;
                                            sprite.frame = 0;
                                        }
                                        sprite.timer += getDeltaTime();
                                        if (sprite.timer > 3000) {
                                            for (int j = 0; j < 2; j++) {
                                                if (sprite.params[5 + j] < 0 || sprites[sprite.params[5 + j]].health <= 0
                                                        && sprites[sprite.params[5 + j]].state == 4) {
                                                    sprite.params[5 + j] = spawnSprite(sprite.x, sprite.y, (byte) 12);
                                                    break;
                                                }
                                            }
                                            sprite.timer -= 3000;
                                        }
                                    }
                                    if (sprite.imageId == 41 && sprite.frame >= sprite.params[4] - 1) {
                                        sprite.state = 4;
                                    }
                                    break;
                                // Type 12 steps one pixel towards the player on each axis per
                                // tick; below 20 health it switches to image 30 and vanishes once
                                // frame 2 is reached.
                                case 12:
                                    if (sprite.health < 20) {
                                        if (sprite.imageId != 30) {
                                            sprite.imageId = 30;
                                            sprite.frame = 0;
                                            break;
                                        }
                                        if (sprite.frame >= 2) {
                                            sprite.health = 0;
                                            sprite.state = 4;
                                        }
                                        break;
                                    }
                                    sprite.x = sprite.x > playerX ? sprite.x - 1 : sprite.x + 1;
                                    if (sprite.y > playerY) {
                                        sprite.y--;
                                        break;
                                    }
                                    sprite.y++;
                                    break;
                                case 13:
                                case 14:
                                case 15:
                                    // Types 13 to 15 fight up close: within 30 pixels of their box
                                    // they stop, face the player and strike when their contact
                                    // cooldown is clear. Type 13 costs 15 armour or health, type
                                    // 14 100 armour or 40 health with a blast, and type 15 only
                                    // hits after 4 s of staying close, for 150 armour or 80 health
                                    // with a blast. Farther off they path to the player like type
                                    // 0.
                                    if (isInRect(playerX, playerY - 10, sprite.x - (sprite.width >> 1) - 30,
                                            sprite.y - sprite.height - 30, sprite.width + 60, sprite.height + 60)) {
                                        boolean heavyHit = false;
                                        if (sprite.type == 15) {
                                            sprite.params[7] += getDeltaTime();
                                            if (sprite.params[7] > 4000) {
                                                sprite.params[7] = 0;
                                                heavyHit = true;
                                            }
                                        }
                                        sprite.clearPath();
                                        sprite.direction = getDirection(sprite.x, sprite.y, playerX, playerY);
                                        if (sprite.params[1] == 0 || heavyHit) {
                                            if (sprite.type == 14 || heavyHit) {
                                                blastTimer = 1;
                                                blastX = playerX;
                                                blastY = playerY;
                                            }
                                            hurtTimer = 1;
                                            sprite.params[1] = 1;
                                            if (!GameData.godMode) {
                                                if (playerMode == 0) {
                                                    if (sprite.type == 13) {
                                                        suitArmor -= 15;
                                                    } else if (sprite.type == 14) {
                                                        suitArmor -= 100;
                                                    } else if (heavyHit) {
                                                        suitArmor -= 150;
                                                    }
                                                } else {
                                                    if (sprite.type == 13) {
                                                        playerHealth -= 15;
                                                    } else if (sprite.type == 14) {
                                                        playerHealth -= 40;
                                                    } else if (heavyHit) {
                                                        playerHealth -= 80;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (sprite.type == 15) {
                                            sprite.params[7] = 0;
                                        }
                                        if (sprite.timer >= 2000) {
                                            sprite.clearPath();
                                            findPath(sprite.x, sprite.y, playerX, playerY, i);
                                            sprite.timer = randomRange(0, 1500);
                                        } else {
                                            sprite.timer += getDeltaTime();
                                        }
                                    }
                                    if (sprite.offScreen && sprite.path != null) {
                                        sprite.clearPath();
                                    }
                                    break;
                                // Type 16 attacks when its timer passes params[5]. Above 600
                                // health it strikes the spot marked at the previous attack and
                                // marks the player again, next attack 1000 ms later. From 401 to
                                // 600 it strikes five spots around the player and adds 4000:
                                // attacks at 5000 and 9000, then 13000 passes 10000 and the
                                // schedule restarts at 5000 with the timer at 0. At 400 or less,
                                // three strikes in a row every 5 s.
                                case 16: {
                                    mutantX = sprites[mutantIndex].x;
                                    mutantY = sprites[mutantIndex].y;
                                    sprite.timer += getDeltaTime();
                                    if (sprite.health > 400) {
                                        if (sprite.timer > sprite.params[5]) {
                                            if (sprite.health > 600) {
                                                // strike where the player stood at the previous attack
                                                if (markedPosition[0] != -1) {
                                                    spawnSprite(markedPosition[0], markedPosition[1], (byte) 17);
                                                }
                                                markedPosition[0] = playerX;
                                                markedPosition[1] = playerY;
                                                sprite.params[5] += 1000;
                                            } else {
                                                spawnSprite(playerX + 26, playerY - 40, (byte) 17);
                                                spawnSprite(playerX + 26, playerY + 40, (byte) 17);
                                                spawnSprite(playerX - 26, playerY - 40, (byte) 17);
                                                spawnSprite(playerX - 26, playerY + 40, (byte) 17);
                                                spawnSprite(playerX, playerY, (byte) 17);
                                                sprite.params[5] += 4000;
                                                if (sprite.params[5] > 10000) {
                                                    sprite.params[5] = 5000;
                                                    sprite.timer = 0;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    boolean strike = false;
                                    if (sprite.timer > 10000) {
                                        sprite.timer = 0;
                                        strike = true;
                                        sprite.params[7] = 0;
                                    }
                                    if (sprite.timer > 5000 && sprite.params[7] <= 0) {
                                        sprite.params[7]++;
                                        strike = true;
                                    }
                                    if (strike) {
                                        spawnSprite(playerX - 16, playerY, (byte) 17);
                                        spawnSprite(playerX, playerY, (byte) 17);
                                        spawnSprite(playerX + 16, playerY, (byte) 17);
                                    }
                                    break;
                                }
                                // Type 17 strikes vanish after 4 s.
                                case 17:
                                    sprite.timer += getDeltaTime();
                                    if (sprite.timer > 4000) {
                                        sprite.health = 0;
                                        sprite.state = 4;
                                    }
                                    break;
                                // Type 18 heals the mutant by 5 each second and vanishes once the
                                // mutant's health passes 400; without a mutant it is killed at
                                // once.
                                case 18:
                                    if (mutantIndex < 0) {
                                        sprite.health = 0;
                                        break;
                                    }
                                    sprite.timer += getDeltaTime();
                                    if (sprite.timer > 1000) {
                                        sprites[mutantIndex].health += 5;
                                        if (sprites[mutantIndex].health > 400) {
                                            sprite.health = 0;
                                            sprite.state = 4;
                                            sprites[mutantIndex].params[6] = -1;
                                        }
                                        sprite.timer -= 1000;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        sprite.move();
                        int damage = 0;
                        // Contact check: the point 10 pixels above the player's feet inside the
                        // sprite's box widened by 5 on each side, only while params[1] is 0 or
                        // less, which then becomes 1 to start the cooldown. Types 0 and 4 hit for
                        // 20, type 1 for 60 at first touch (starting its recoil) or 40 mid-dive,
                        // type 2 for 30, types 10 and 17 are harmless on frame 0 and then hit for
                        // 30 and 20, type 12 drains 1 energy, type 13 does no contact damage, and
                        // other types flash the hurt overlay without damage.
                        if (sprite.params[1] <= 0 && isInRect(playerX, playerY - 10, sprite.x - (sprite.width >> 1) - 5,
                                sprite.y - sprite.height, sprite.width + 10, sprite.height)) {
                            hurtTimer = 1;
                            sprite.params[1] = 1;
                            if (sprite.type != 0 && sprite.type != 4) {
                                if (sprite.type == 1) {
                                    if (sprite.params[10] == 0) {
                                        sprite.params[10] = 1;
                                        sprite.params[11] = 28;
                                        damage = 60;
                                    } else if (sprite.params[10] == 2) {
                                        damage = 40;
                                    }
                                } else if (sprite.type == 2) {
                                    damage = 30;
                                } else if (sprite.type == 10) {
                                    if (sprite.frame == 0) {
                                        hurtTimer = 0;
                                        sprite.params[1] = 0;
                                    } else {
                                        damage = 30;
                                    }
                                } else if (sprite.type == 12) {
                                    if (playerMode == 0) {
                                        suitEnergy--;
                                    } else {
                                        thermalEnergy--;
                                    }
                                    // Starting type 12's cooldown at 200 shortens it to about 800
                                    // ms, so its drain repeats sooner than other contacts.
                                    sprite.params[1] = 200;
                                } else if (sprite.type == 13) {
                                    hurtTimer = 0;
                                    sprite.params[1] = 0;
                                } else if (sprite.type == 17) {
                                    if (sprite.frame == 0) {
                                        hurtTimer = 0;
                                        sprite.params[1] = 0;
                                    } else {
                                        damage = 20;
                                    }
                                }
                            } else {
                                damage = 20;
                            }
                        }
                        // godMode skips contact damage; riding takes it on armour.
                        if (!GameData.godMode) {
                            if (playerMode == 0) {
                                suitArmor -= damage;
                            } else {
                                playerHealth -= damage;
                            }
                        }
                        // The cooldown counts up from its start value in milliseconds and clears
                        // once past 1000.
                        if (sprite.params[1] > 0) {
                            sprite.params[1] += getDeltaTime();
                        }
                        if (sprite.params[1] > 1000) {
                            sprite.params[1] = 0;
                        }
                        switch (sprite.type) {
                            case 1:
                                // Type 1 cycles its frames and bobs its extra image between 29 and
                                // 30 pixels while waiting, loops frames 2 and 3 while diving, and
                                // holds its frame during recoil.
                                if (sprite.frameTimer > sprite.params[2]) {
                                    sprite.frameTimer -= sprite.params[2];
                                    if (sprite.params[10] == 0) {
                                        if (++sprite.frame >= sprite.params[4]) {
                                            sprite.frame = 0;
                                        }
                                        if (++sprite.params[11] > 30) {
                                            sprite.params[11] -= 2;
                                        }
                                    } else if (sprite.params[10] == 2) {
                                        if (++sprite.frame > 3) {
                                            sprite.frame = 2;
                                        }
                                    }
                                }
                                break;
                            case 7:
                                // Type 7 uses frames 2 and 3 while moving up and 0 and 1 while
                                // moving down.
                                if (sprite.frameTimer > sprite.params[2]) {
                                    sprite.frameTimer -= sprite.params[2];
                                    if (sprite.params[5] < 0) {
                                        if (++sprite.frame >= 4) {
                                            sprite.frame = 2;
                                        }
                                    } else if (++sprite.frame >= 2) {
                                        sprite.frame = 0;
                                    }
                                }
                                break;
                            case 13:
                            case 14:
                            case 15:
                                // Only sprites following a path turn and walk; params[5] and
                                // params[6] keep the previous position, a move of (-2, 3) gives 6,
                                // and no movement keeps the old facing.
                                if (sprite.path != null) {
                                    // face the way the sprite moved since the last frame
                                    int moveX = sprite.x - sprite.params[5];
                                    int moveY = sprite.y - sprite.params[6];
                                    sprite.params[5] = sprite.x;
                                    sprite.params[6] = sprite.y;
                                    if (moveX == 0 && moveY > 0) {
                                        sprite.direction = 5;
                                    } else if (moveX < 0 && moveY > 0) {
                                        sprite.direction = 6;
                                    } else if (moveX < 0 && moveY == 0) {
                                        sprite.direction = 7;
                                    } else if (moveX < 0 && moveY < 0) {
                                        sprite.direction = 8;
                                    } else if (moveX == 0 && moveY < 0) {
                                        sprite.direction = 0;
                                    } else if (moveX > 0 && moveY < 0) {
                                        sprite.direction = 1;
                                    } else if (moveX > 0 && moveY == 0) {
                                        sprite.direction = 3;
                                    } else if (moveX > 0 && moveY > 0) {
                                        sprite.direction = 4;
                                    }
                                    // Two-cell walk cycle, one step per params[2] milliseconds.
                                    if (sprite.frameTimer > sprite.params[2]) {
                                        sprite.frameTimer = 0;
                                        if (++sprite.frame > 1) {
                                            sprite.frame = 0;
                                        }
                                    }
                                }
                                break;
                            case 16:
                                // The mutant's frame timer gets the frame time a second time here,
                                // so its bob cycle runs twice as fast: frame 1 above 400 ms and
                                // frame 0 below, the bob stepping 1, 2, -1 and -2, and the timer
                                // restarting after 1000.
                                sprite.frameTimer += getDeltaTime();
                                if (sprite.frameTimer > 400) {
                                    if (mutantBob == 1 && sprite.frameTimer > 600) {
                                        mutantBob = 2;
                                    } else if (mutantBob == 2 && sprite.frameTimer > 800) {
                                        mutantBob = -1;
                                    } else if (mutantBob == -1 && sprite.frameTimer > 1000) {
                                        sprite.frameTimer = 0;
                                    }
                                    sprite.frame = 1;
                                } else if (sprite.frameTimer < 400) {
                                    if (mutantBob == -1 && sprite.frameTimer > 200) {
                                        mutantBob = -2;
                                    } else if (mutantBob == -2) {
                                        mutantBob = 1;
                                    }
                                    sprite.frame = 0;
                                }
                                // params[8] is raised by each type-17 spawn, then counts 1000 ms
                                // with the bob held at 1; drawScene shows the mouth while it is
                                // above 0.
                                if (sprite.params[8] > 0) {
                                    sprite.params[8] += getDeltaTime();
                                    if (sprite.params[8] > 1000) {
                                        sprite.params[8] = 0;
                                    }
                                    mutantBob = 1;
                                }
                                break;
                            case 17:
                                // Type 17 plays its frames once and stays on the last.
                                if (sprite.frameTimer > sprite.params[2]) {
                                    sprite.frame++;
                                    sprite.frameTimer -= sprite.params[2];
                                    if (sprite.frame >= sprite.params[4]) {
                                        sprite.frame = sprite.params[4] - 1;
                                    }
                                }
                                break;
                            default:
                                // Other types loop params[4] frames of params[2] milliseconds
                                // each.
                                if (sprite.frameTimer > sprite.params[2]) {
                                    sprite.frameTimer -= sprite.params[2];
                                    if (++sprite.frame >= sprite.params[4]) {
                                        sprite.frame = 0;
                                    }
                                }
                                break;
                        }
                    }
                }
                // Hurt overlay: cell 0 for the first 150 ms, cell 1 until 300 ms, then cell 2
                // until it ends at 500 ms.
                if (hurtTimer > 0) {
                    hurtTimer += getDeltaTime();
                    if (hurtTimer > 500) {
                        hurtTimer = 0;
                    }
                    if (hurtTimer < 150) {
                        hitFrame = 0;
                        hitFlashFrame = 0;
                    } else if (hurtTimer < 300) {
                        hitFrame = 1;
                        hitFlashFrame = 1;
                    } else {
                        hitFrame = 2;
                        hitFlashFrame = 0;
                    }
                }
                if (giantIndex >= 0) {
                    giantTimer += getDeltaTime();
                    // A dead giant sinks 4 pixels per tick for 15 ticks with three small
                    // explosions each tick and a big one whenever the sink is a multiple of 8,
                    // seven in all; those ticks end the play update early. Two seconds later the
                    // closing script texts[45] opens.
                    if (sprites[giantIndex].health <= 0) {
                        giantBossDying = true;
                        giantState = 0;
                        if (giantSink < 60) {
                            giantSink += 4;
                            giantTimer = 0;
                            spawnExplosion(giantX - 10, giantY + 10);
                            spawnExplosion(giantX, giantY + 25);
                            spawnExplosion(giantX + 30, giantY + 50);
                            if (giantSink % 8 == 0) {
                                spawnBigExplosion(giantX + giantExplosionOffsets[giantExplosionIndex],
                                        giantY + giantExplosionOffsets[giantExplosionIndex + 1]);
                                giantExplosionIndex = (giantExplosionIndex + 2) % giantExplosionOffsets.length;
                                return;
                            }
                            break;
                        }
                        if (giantTimer > 2000) {
                            state = 7;
                            currentText = GameData.texts[45];
                            return;
                        }
                        break;
                    }
                    // The giant's sprite follows giantX and giantY, so targeting and the health
                    // bar track the drawn body.
                    sprites[giantIndex].x = giantX;
                    sprites[giantIndex].y = giantY;
                    giantAnimTimer += getDeltaTime();
                    if (giantAnimTimer > 300) {
                        giantAnimTimer -= 300;
                        if (++giantFrame > 1) {
                            giantFrame = 0;
                        }
                    }
                    // After a summon the giant rests 2 s before acting again.
                    if (giantState == 5 && giantTimer > 2000) {
                        giantFaceFrame = 1;
                        giantState = 0;
                    }
                    // From 3 s on the giant acts: after three strikes it summons five type-3
                    // sprites below its feet, only while fewer than 15 minions live, and restarts
                    // its timer; otherwise, with the player close, it drops five type-2 strikes
                    // around the player. If nothing happens by 5 s it jumps at the player.
                    if (giantState == 0) {
                        if (giantTimer > 5000) {
                            giantState = 1;
                            giantTargetX = playerX;
                            giantTargetY = playerY;
                        } else if (giantTimer > 3000) {
                            if (giantStrikeCount >= 3) {
                                giantState = 5;
                                giantFaceFrame = 1;
                                if (minionCount < 15) {
                                    for (int i = 0; i < 5; i++) {
                                        spawnSprite(giantX + randomRange(-10, 10), giantY + 90 + randomRange(-10, 10), (byte) 3);
                                    }
                                }
                                giantStrikeCount = 0;
                                giantTimer = 0;
                            } else if (playerX > giantX - 113 && playerX < giantX + 113 && playerY > giantY - 50
                                    && playerY < giantY + 150) {
                                for (int i = 0; i < 5; i++) {
                                    spawnSprite(playerX + randomRange(-40, 40), playerY + randomRange(-40, 40), (byte) 2);
                                }
                                giantTimer = 0;
                                giantStrikeCount++;
                            }
                        }
                    }
                    // The jump: rise 80 pixels per tick until 160 pixels above the view, wait 1 s
                    // above the target x, drop 20 pixels per tick until giantY plus 90 passes the
                    // target y, then land. Landing hurts a player within 63 pixels sideways and
                    // 100 below its top: 100 armour riding or 60 health on foot.
                    if (giantState == 1) {
                        if (giantY + 160 > cameraY) {
                            giantFrame = 1;
                            giantY -= 80;
                        } else {
                            giantTimer = 0;
                            giantState = 2;
                        }
                    } else if (giantState == 2) {
                        if (giantTimer > 1000) {
                            giantY += 20;
                            if (giantY + 90 > giantTargetY) {
                                giantAnimTimer = 0;
                                giantTimer = 0;
                                giantState = 3;
                                if (playerX > giantX - 63 && playerX < giantX + 63 && playerY > giantY && playerY < giantY + 100) {
                                    if (playerMode == 0) {
                                        suitArmor -= 100;
                                    } else {
                                        playerHealth -= 60;
                                    }
                                    hurtTimer = 1;
                                }
                            }
                        } else {
                            giantX = giantTargetX;
                            giantY = cameraY - 160;
                        }
                    } else if (giantState == 3 && giantTimer > 1000) {
                        // The landed pose with its cracks lasts 1 s.
                        giantTimer = 0;
                        giantState = 0;
                    }
                    // after enough damage the giant jumps to the corner farthest away
                    if (giantLastHealth - sprites[giantIndex].health > giantMoveDamage) {
                        // Corners inset by 100 pixels. On a 600 by 400 map with the giant at (150,
                        // 120) the squared distances are 2900, 122900, 154900 and 34900, so it
                        // jumps to (500, 300).
                        int[] corners = {100, 100, tileMap.getWidth(TileMap.IN_PIXELS) - 100, 100,
                                tileMap.getWidth(TileMap.IN_PIXELS) - 100, tileMap.getHeight(TileMap.IN_PIXELS) - 100, 100,
                                tileMap.getHeight(TileMap.IN_PIXELS) - 100};
                        int farthest = 0;
                        int farthestDistance = 0;
                        for (int i = 0; i < 8; i += 2) {
                            int distance;
                            if ((distance = (giantX - corners[i]) * (giantX - corners[i])
                                    + (giantY - corners[i + 1]) * (giantY - corners[i + 1])) > farthestDistance) {
                                farthestDistance = distance;
                                farthest = i;
                            }
                        }
                        giantTargetX = corners[farthest];
                        giantTargetY = corners[farthest + 1];
                        giantState = 1;
                        giantLastHealth = sprites[giantIndex].health;
                        return;
                    }
                }
                break;
            }
            case 7:
                // Pan messages advance on their own once the camera target is on screen; other
                // messages wait for key mask 16. Clearing messageText makes the next showMessage
                // call read the next entry; when the pending text is the "-" end marker, play
                // resumes and the script is marked used so its trigger stays quiet.
                panningMessage = false;
                if (messageId.equals("PS") || messageId.equals("PE")) {
                    panningMessage = true;
                }
                if (panningMessage && cameraTargetX > cameraX && cameraTargetX < cameraX + Utils.screenWidth
                        && cameraTargetY > cameraY && cameraTargetY < cameraY + Utils.screenHeight) {
                    messageText = null;
                    if (pendingMessage.startsWith("-")) {
                        pendingMessage = null;
                        cameraSpeed = 2;
                        state = 6;
                        levelTexts[currentTextIndex] = "-" + levelTexts[currentTextIndex];
                        currentText = null;
                    }
                }
                if (isKeyPressed(16) && !panningMessage) {
                    messageText = null;
                    if (pendingMessage.startsWith("-")) {
                        pendingMessage = null;
                        cameraSpeed = 2;
                        state = 6;
                        levelTexts[currentTextIndex] = "-" + levelTexts[currentTextIndex];
                        currentText = null;
                    }
                }
                // The camera moves towards the pan target at cameraSpeed and is kept inside the
                // map on both axes.
                if (cameraX > cameraTargetX - Utils.centerX) {
                    cameraX -= cameraSpeed;
                    if (cameraX < 0) {
                        cameraX = 0;
                    }
                }
                if (cameraX < cameraTargetX - Utils.centerX) {
                    cameraX += cameraSpeed;
                    if (cameraX > tileMap.getWidth(TileMap.IN_PIXELS) - Utils.screenWidth) {
                        cameraX = tileMap.getWidth(TileMap.IN_PIXELS) - Utils.screenWidth;
                    }
                }
                if (cameraY > cameraTargetY - Utils.centerY) {
                    cameraY -= cameraSpeed;
                    if (cameraY < 0) {
                        cameraY = 0;
                    }
                }
                if (cameraY < cameraTargetY - Utils.centerY) {
                    cameraY += cameraSpeed;
                    if (cameraY > tileMap.getHeight(TileMap.IN_PIXELS) - Utils.screenHeight) {
                        cameraY = tileMap.getHeight(TileMap.IN_PIXELS) - Utils.screenHeight;
                        return;
                    }
                }
                break;
            case 8:
                // Either horizontal key flips the yes/no cursor.
                if (isKeyPressed(4) || isKeyPressed(8)) {
                    dialogChoice = (byte) (dialogChoice == 0 ? 1 : 0);
                }
                if (isKeyPressed(704659472)) {
                    // Yes takes the object: state 2 so it cannot be offered again, with its next
                    // image cell shown. No returns it to state 0. Either way play resumes.
                    if (dialogChoice == 0) {
                        interactingObject.state = 2;
                        interactingObject.frame = interactingObject.width;
                        // Ammo objects share one rule: the same weapon adds ammo, a different one
                        // replaces the weapon and its ammo, and ammo is capped at 99. On normal
                        // difficulty, holding weapon 2 with 70 rounds and taking type 2 gives 110,
                        // capped to 99.
                        switch (interactingObject.type) {
                            case 0:
                                if (GameData.stage == 9) {
                                    grenades += pickByDifficulty(5, 3, 2);
                                } else {
                                    grenades += pickByDifficulty(7, 5, 3);
                                }
                                if (grenades > 99) {
                                    grenades = 99;
                                }
                                break;
                            // Object types 1 to 5 give weapons 1 to 5.
                            case 1:
                                if (selectedWeapon == 1) {
                                    weaponAmmo += pickByDifficulty(10, 7, 5);
                                } else {
                                    selectedWeapon = 1;
                                    weaponAmmo = pickByDifficulty(10, 7, 5);
                                }
                                if (weaponAmmo > 99) {
                                    weaponAmmo = 99;
                                }
                                break;
                            case 2:
                                if (selectedWeapon == 2) {
                                    weaponAmmo += pickByDifficulty(50, 40, 30);
                                } else {
                                    selectedWeapon = 2;
                                    weaponAmmo = pickByDifficulty(50, 40, 30);
                                }
                                if (weaponAmmo > 99) {
                                    weaponAmmo = 99;
                                }
                                break;
                            case 3:
                                if (selectedWeapon == 3) {
                                    weaponAmmo += pickByDifficulty(30, 20, 10);
                                } else {
                                    selectedWeapon = 3;
                                    weaponAmmo = pickByDifficulty(30, 20, 10);
                                }
                                if (weaponAmmo > 99) {
                                    weaponAmmo = 99;
                                }
                                break;
                            case 4:
                                if (selectedWeapon == 4) {
                                    weaponAmmo += pickByDifficulty(30, 20, 10);
                                } else {
                                    selectedWeapon = 4;
                                    weaponAmmo = pickByDifficulty(30, 20, 10);
                                }
                                if (weaponAmmo > 99) {
                                    weaponAmmo = 99;
                                }
                                break;
                            case 5:
                                if (selectedWeapon == 5) {
                                    weaponAmmo += pickByDifficulty(120, 100, 80);
                                } else {
                                    selectedWeapon = 5;
                                    weaponAmmo = pickByDifficulty(120, 100, 80);
                                }
                                if (weaponAmmo > 99) {
                                    weaponAmmo = 99;
                                }
                                break;
                            // A key item settles one of the map's outstanding keys.
                            case 12:
                                missingKeyItems++;
                                textDone = true;
                                break;
                            case 13: {
                                // enter the vital suit, moving suit weapons over to it
                                playerMode = 0;
                                // Boarding sets health to 100 and thermal energy to 800 and moves
                                // the player 20 pixels down; a carried weapon 6, 7 or 8 becomes
                                // the suit weapon with its ammo added, other weapons stay with the
                                // player on foot.
                                playerY += 20;
                                playerHealth = 100;
                                thermalEnergy = 800;
                                boolean transferred = false;
                                switch (selectedWeapon) {
                                    case 6:
                                        transferred = true;
                                        if (suitWeapon != 6) {
                                            suitWeapon = 6;
                                        }
                                        suitAmmo += weaponAmmo;
                                        break;
                                    case 7:
                                        transferred = true;
                                        if (suitWeapon != 7) {
                                            suitWeapon = 7;
                                        }
                                        suitAmmo += weaponAmmo;
                                        break;
                                    case 8:
                                        transferred = true;
                                        if (suitWeapon != 8) {
                                            suitWeapon = 8;
                                        }
                                        suitAmmo += weaponAmmo;
                                        break;
                                    default:
                                        break;
                                }
                                if (transferred) {
                                    selectedWeapon = -1;
                                    weaponAmmo = 0;
                                }
                                break;
                            }
                            // Types 14, 15 and 16 give weapons 6, 7 and 8.
                            case 14:
                                if (selectedWeapon == 6) {
                                    weaponAmmo += pickByDifficulty(15, 10, 5);
                                } else {
                                    selectedWeapon = 6;
                                    weaponAmmo = pickByDifficulty(15, 10, 5);
                                }
                                if (weaponAmmo > 99) {
                                    weaponAmmo = 99;
                                }
                                break;
                            case 15:
                                if (selectedWeapon == 7) {
                                    weaponAmmo += pickByDifficulty(50, 40, 30);
                                } else {
                                    selectedWeapon = 7;
                                    weaponAmmo = pickByDifficulty(50, 40, 30);
                                }
                                if (weaponAmmo > 99) {
                                    weaponAmmo = 99;
                                }
                                break;
                            case 16:
                                if (selectedWeapon == 8) {
                                    weaponAmmo += pickByDifficulty(70, 60, 50);
                                } else {
                                    selectedWeapon = 8;
                                    weaponAmmo = pickByDifficulty(70, 60, 50);
                                }
                                if (weaponAmmo > 99) {
                                    weaponAmmo = 99;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        interactingObject.state = 0;
                        interactingObject.frame = 0;
                    }
                    state = 6;
                    interactingObject = null;
                    dialogChoice = 0;
                    return;
                }
                break;
            case 9:
                // Retry prompt: the first answer returns to scene 0 with nextScreen 1, the second
                // returns to scene 0 with the stage reset and music stopped.
                if (isKeyPressed(4) || isKeyPressed(8)) {
                    dialogChoice = (byte) (dialogChoice == 0 ? 1 : 0);
                }
                if (isKeyPressed(704659472)) {
                    if (dialogChoice == 0) {
                        GameData.nextScreen = 1;
                        changeScene(0);
                        return;
                    }
                    stopAudio();
                    GameData.stage = 0;
                    GameData.nextScreen = 0;
                    changeScene(0);
                    restartRequested = false;
                    return;
                }
                break;
            case 10:
                // Ending screen: confirming returns to scene 0 with the stage reset.
                if (isKeyPressed(704659472)) {
                    stopAudio();
                    GameData.stage = 0;
                    GameData.nextScreen = 0;
                    changeScene(0);
                    return;
                }
                break;
            case 11:
                // Help: one key mask returns to the menu, another pages one line or jumps back to
                // the top at the end, and keys 1 and 2 scroll a line up or down.
                if (isKeyPressed(704659472)) {
                    state = 1;
                }
                if (isKeyPressed(335544320)) {
                    if (!optionAtEnd) {
                        helpScroll++;
                    } else {
                        helpScroll = 0;
                        optionAtEnd = false;
                    }
                }
                if (isKeyPressed(1) && helpScroll > 0) {
                    helpScroll--;
                }
                if (isKeyPressed(2) && !optionAtEnd) {
                    helpScroll++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the screen for the current state. During play it also writes state the update relies
     * on: the clamped camera, the bottom of the view, pickup activity, object and sprite offScreen
     * flags, and state 9 when the player is drawn dead.
     */
    public final void drawScene(Graphics graphics) {
        switch (state) {
            case 0: {
                clearScreen();
                // Loading screen: a centred text on a cleared screen.
                drawText(GameData.texts[51], Utils.centerX, Utils.centerY, 3);
                return;
            }
            case 1:
                // The menu is drawn only while a stage is running; cursor image 72 sits 2 pixels
                // above its entry, so selection 2 draws it at y 80 over the entry at 82.
                if (GameData.stage > 0) {
                    clearScreen();
                    String[] soundOptions = {GameData.texts[86], GameData.texts[87]};
                    String[] menuEntries = {GameData.texts[57], soundOptions[GameData.musicMode], GameData.texts[89],
                            GameData.texts[58]};
                    screenGraphics.drawImage(getImage(72), Utils.centerX, 48 + menuSelection * 16, 17);
                    for (int i = 0; i < menuEntries.length; i++) {
                        drawText(menuEntries[i], Utils.centerX, 50 + i * 16, 17);
                    }
                    return;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9: {
                setOrigin(0, 0);
                // tileMap.draw returns the view it used; its x and y replace the camera and its
                // fourth value is the bottom of the view.
                int[] view = tileMap.draw(graphics, cameraX, cameraY);
                cameraX = view[0];
                cameraY = view[1];
                mapViewBottom = view[3];
                graphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                // Pickups lying on a solid tile are hidden and cannot be collected on the next
                // update.
                for (int i = 0; i < pickupCount; i++) {
                    byte tile = tileMap.getTileAt(pickupX[i] / tileWidth, pickupY[i] / tileHeight);
                    if (!TileMap.hasAttribute(tileMap.tileAttributes[tile], solidTileType)) {
                        pickupActive[i] = true;
                        graphics.drawImage(getImage(20), pickupX[i] - cameraX, pickupY[i] - cameraY, 3);
                    } else {
                        pickupActive[i] = false;
                    }
                }
                // Objects near the view are drawn clipped to their box with the image shifted left
                // by frame pixels, so a taken object with frame equal to its width shows the next
                // cell. Objects outside get offScreen set, which keeps the player from using them.
                for (int i = 0; i < mapObjectCount; i++) {
                    Sprite object = mapObjects[i];
                    if (object.x >= cameraX - object.width && object.x <= cameraX + Utils.screenWidth + object.width
                            && object.y >= cameraY - object.height && object.y <= cameraY + Utils.screenHeight - object.height) {
                        object.offScreen = false;
                        graphics.setClip(object.x - cameraX, object.y - cameraY, object.width, object.height);
                        graphics.drawImage(getImage(object.imageId), object.x - cameraX - object.frame, object.y - cameraY, 20);
                    } else {
                        object.offScreen = true;
                    }
                }
                int giantScreenX = 0;
                int giantScreenY = 0;
                // The giant's drawing origin is 63 pixels left of giantX; while landed, crack
                // images 26 are drawn at fixed offsets from it.
                if (giantIndex >= 0) {
                    giantScreenX = giantX - cameraX - 63;
                    giantScreenY = giantY - cameraY;
                    if (giantState == 3) {
                        int[] crackX = {-18, 103, -8, 10, 10, 22, 39, 56, 67, 87};
                        int[] crackY = {43, 43, 90, 111, 93, 74, 93, 111, 90};
                        screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                        for (int i = 0; i < crackY.length; i++) {
                            screenGraphics.drawImage(getImage(26), giantScreenX + crackX[i], giantScreenY + crackY[i], 20);
                        }
                    }
                }
                // Sprites come before the bosses, markers and player, so those are drawn over
                // them.
                drawSprites();
                if (mutantIndex >= 0) {
                    // The mutant is built from body, base, two legs and mouth; the legs switch to
                    // cells 15 pixels over when the sprite frame is above 0, and a dying mutant's
                    // body sits 15 pixels lower.
                    int bodyX = mutantX - cameraX - 20;
                    int bodyY = mutantY - cameraY + mutantBob - 79;
                    if (mutantBossDying) {
                        bodyY = mutantY - cameraY + mutantBob - 64;
                    }
                    int legFrameOffset = 0;
                    if (sprites[mutantIndex].frame > 0) {
                        legFrameOffset = 15;
                    }
                    screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                    screenGraphics.drawImage(getImage(mutantBodyImage), bodyX, bodyY, 20);
                    screenGraphics.drawImage(getImage(mutantBaseImage), bodyX + 15, mutantY - cameraY, 20);
                    screenGraphics.setClip(bodyX - 6, bodyY + 45, 15, 47);
                    screenGraphics.drawImage(getImage(mutantLeftLegImage), bodyX - 6 - legFrameOffset, bodyY + 45, 20);
                    screenGraphics.setClip(bodyX + 45, bodyY + 45, 15, 47);
                    screenGraphics.drawImage(getImage(mutantRightLegImage), bodyX + 45 - legFrameOffset, bodyY + 45, 20);
                    if (sprites[mutantIndex].params[8] > 0) {
                        int mouthOffset = 0;
                        // The mouth shows its second cell, 27 pixels over, while params[8] is
                        // between 200 and 1000 ms.
                        if (sprites[mutantIndex].params[8] > 200 && sprites[mutantIndex].params[8] < 1000) {
                            mouthOffset = 27;
                        }
                        screenGraphics.setClip(bodyX + 15, bodyY + 53, 27, 38);
                        screenGraphics.drawImage(getImage(mutantMouthImage), bodyX + 15 - mouthOffset, bodyY + 53, 20);
                    }
                    screenGraphics.setClip(0, 0, Utils.screenWidth, 3);
                    screenGraphics.setColor(65280);
                    // Health bar along the top: health times ten screen widths over 8000, so 800
                    // health fills the whole width and 400 half of it.
                    int barWidth = sprites[mutantIndex].health * (Utils.screenWidth * 10) / 8000;
                    screenGraphics.fillRect(0, 0, barWidth, 3);
                    screenGraphics.setColor(0);
                }
                screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                if (visibleCount > 0) {
                    // Each visible sprite gets a marker at its centre; the target gets two bracket
                    // images that close in as targetBlink shrinks.
                    for (int i = 0; i < visibleCount; i++) {
                        Sprite sprite = sprites[visibleSpriteIndexes[i]];
                        int markerX = sprite.x - cameraX;
                        int markerY = sprite.getCenterY() - cameraY;
                        if (sprite.type == 5) {
                            markerX -= 15;
                        } else if (sprite.type == 13 || sprite.type == 14) {
                            markerX += 5;
                        }
                        if (visibleSpriteIndexes[i] == targetSprite) {
                            screenGraphics.drawImage(getImage(15), markerX - targetBlink - 10, markerY - targetBlink - 11, 20);
                            screenGraphics.drawImage(getImage(16), markerX + targetBlink - 7, markerY + targetBlink - 5, 20);
                            if (targetBlink > 0) {
                                targetBlink -= 2;
                            }
                        } else {
                            screenGraphics.drawImage(getImage(19), markerX - 4, markerY - 14, 20);
                        }
                    }
                }
                drawPlayer();
                if (giantIndex >= 0) {
                    // The giant's face is clipped to a 49 by 37 window with face cells 65 pixels
                    // apart, the body strip has 95-pixel cells, the two hands move against the
                    // body frame, and the health bar uses five screen widths over 8000, full at
                    // 1600.
                    screenGraphics.setClip(giantScreenX + 23, giantScreenY + 14, 49, 37);
                    screenGraphics.drawImage(getImage(27), giantScreenX + 23 - giantFaceFrame * 65,
                            giantScreenY + 14 + giantFrame + giantSink, 20);
                    screenGraphics.setClip(giantScreenX, giantScreenY, 95, Utils.screenHeight);
                    screenGraphics.drawImage(getImage(21), giantScreenX - giantFrame * 95, giantScreenY + giantSink, 20);
                    screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                    screenGraphics.drawImage(getImage(22), giantScreenX + 8, giantScreenY + 24 - giantFrame, 20);
                    screenGraphics.drawImage(getImage(23), giantScreenX + 70, giantScreenY + 24 - giantFrame, 20);
                    screenGraphics.setClip(0, 0, Utils.screenWidth, 3);
                    screenGraphics.setColor(65280);
                    int barWidth = sprites[giantIndex].health * (Utils.screenWidth * 5) / 8000;
                    screenGraphics.fillRect(0, 0, barWidth, 3);
                    screenGraphics.setColor(0);
                }
                if (attackSprite >= 0) {
                    // The lock marker is a strip of 12 by 12 cells drawn on the attacked sprite,
                    // with the same type offsets as the target markers.
                    Sprite target = sprites[attackSprite];
                    int lockX = target.x - cameraX - 8;
                    int lockY = target.getCenterY() - cameraY - 8;
                    if (target.type == 5) {
                        lockX -= 15;
                    } else if (target.type == 13 || target.type == 14) {
                        lockX += 5;
                    }
                    if (attackSprite >= 0) {
                        screenGraphics.setClip(lockX, lockY, 12, 12);
                        graphics.drawImage(getImage(85), lockX - lockFrame * 12, lockY, 20);
                    }
                }
                for (int i = 0; i < explosionTimer.length; i++) {
                    // Small explosions use 45-pixel square cells and big ones 30 by 45; only
                    // frames 0 to 3 are shown.
                    if (explosionFrame[i] < 4) {
                        screenGraphics.setClip(explosionX[i] - cameraX, explosionY[i] - cameraY, 45, 45);
                        screenGraphics.drawImage(getImage(17), explosionX[i] - cameraX - explosionFrame[i] * 45,
                                explosionY[i] - cameraY, 20);
                    }
                }
                if (bigExplosionsActive) {
                    for (int i = 0; i < bigExplosionTimer.length; i++) {
                        if (bigExplosionFrame[i] < 4) {
                            screenGraphics.setClip(bigExplosionX[i] - cameraX, bigExplosionY[i] - cameraY, 30, 45);
                            screenGraphics.drawImage(getImage(41), bigExplosionX[i] - cameraX - bigExplosionFrame[i] * 30,
                                    bigExplosionY[i] - cameraY, 20);
                        }
                    }
                }
                if (blastTimer >= 0) {
                    // The blast cell is 21 by 24 pixels, drawn up and to the left of its point.
                    int blastScreenX = blastX - cameraX - 14;
                    int blastScreenY = blastY - cameraY - 34;
                    screenGraphics.setClip(blastScreenX, blastScreenY, 21, 24);
                    screenGraphics.drawImage(getImage(84), blastScreenX - blastFrame * 21, blastScreenY, 20);
                }
                if (impactTimer >= 0) {
                    // The impact effect is centred on its point, with size and image from the
                    // current weapon's tables.
                    byte weapon = selectedWeapon;
                    if (playerMode == 0) {
                        weapon = suitWeapon;
                    }
                    if (weapon > 0) {
                        int impactScreenX = impactX - cameraX - (weaponEffectWidths[weapon] >> 1);
                        int impactScreenY = impactY - cameraY - (weaponEffectHeights[weapon] >> 1);
                        screenGraphics.setClip(impactScreenX, impactScreenY, weaponEffectWidths[weapon], weaponEffectHeights[weapon]);
                        screenGraphics.drawImage(getImage(weaponEffectImages[weapon]),
                                impactScreenX - impactFrame * weaponEffectWidths[weapon], impactScreenY, 20);
                    }
                }
                screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                // HUD strip: the bottom 20 pixels, two corner images and the health bar, whose
                // width is armour times ten times (screen width - 44) over 10000, or health over
                // 1000; on a 176-pixel screen 100 health or 1000 armour both fill 132 pixels.
                screenGraphics.fillRect(0, Utils.screenHeight - 20, Utils.screenWidth, 20);
                screenGraphics.drawImage(getImage(69), 0, Utils.screenHeight, 36);
                screenGraphics.drawImage(getImage(70), Utils.screenWidth, Utils.screenHeight, 40);
                if (hurtTimer <= 0) {
                    screenGraphics.setColor(65280);
                } else {
                    screenGraphics.setColor(16777215);
                }
                int healthBarWidth;
                if (playerMode == 0) {
                    healthBarWidth = suitArmor * ((Utils.screenWidth - 44) * 10) / 10000;
                } else {
                    healthBarWidth = playerHealth * ((Utils.screenWidth - 44) * 10) / 1000;
                }
                screenGraphics.setClip(22, Utils.screenHeight - 7, healthBarWidth, 7);
                screenGraphics.fillRect(0, Utils.screenHeight - 5, Utils.screenWidth, 6);
                // The weapon icon is an 11-pixel row of a strip picked by weapon number; weapons
                // above 5 come from the suit's strip at number minus 5. During a cooldown image 71
                // replaces the icon and the ammo count.
                screenGraphics.setClip(0, Utils.screenHeight - 22, 34, 14);
                if (playerMode == 0) {
                    screenGraphics.drawImage(getImage(76), 0, Utils.screenHeight - 17, 20);
                    if (suitWeapon != -1) {
                        if (weaponCooldown <= 0) {
                            screenGraphics.setClip(Utils.screenWidth - 26, Utils.screenHeight - 17, 26, 11);
                            screenGraphics.drawImage(getImage(76), Utils.screenWidth - 26,
                                    Utils.screenHeight - 17 - (suitWeapon - 5) * 11, 20);
                            drawNumber("" + suitAmmo, Utils.screenWidth - 40, Utils.screenHeight - 15);
                        } else {
                            screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                            screenGraphics.drawImage(getImage(71), Utils.screenWidth, Utils.screenHeight - 6, 40);
                        }
                    }
                } else {
                    screenGraphics.drawImage(getImage(68), 0, Utils.screenHeight - 17, 20);
                    if (selectedWeapon != -1) {
                        if (weaponCooldown <= 0) {
                            screenGraphics.setClip(Utils.screenWidth - 26, Utils.screenHeight - 17, 26, 11);
                            if (selectedWeapon <= 5) {
                                screenGraphics.drawImage(getImage(68), Utils.screenWidth - 26,
                                        Utils.screenHeight - 17 - selectedWeapon * 11, 20);
                            } else {
                                screenGraphics.drawImage(getImage(76), Utils.screenWidth - 26,
                                        Utils.screenHeight - 17 - (selectedWeapon - 5) * 11, 20);
                            }
                            drawNumber("" + weaponAmmo, Utils.screenWidth - 40, Utils.screenHeight - 15);
                        } else {
                            screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                            screenGraphics.drawImage(getImage(71), Utils.screenWidth, Utils.screenHeight - 6, 40);
                        }
                    }
                }
                // Grenade count and the energy that belongs to the current mode.
                drawNumber("" + grenades, 38, Utils.screenHeight - 14);
                if (playerMode == 0) {
                    drawNumber("" + suitEnergy, 60, Utils.screenHeight - 15);
                } else {
                    drawNumber("" + thermalEnergy, 60, Utils.screenHeight - 15);
                }
                // In state 7 the message box is drawn over the play screen; showMessage also
                // advances the script from here.
                if (state == 7) {
                    if (messageBoxMode == 1) {
                        screenGraphics.setColor(0);
                        screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                        screenGraphics.fillRect(0, 0, Utils.screenWidth, Utils.screenHeight);
                    }
                    showMessage(currentText);
                }
                if (state != 8 && state != 9) {
                    break;
                }
                // Prompt box for states 8 and 9: the question, then the two answers at a quarter
                // and three quarters of the width, the chosen one prefixed with >.
                screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                screenGraphics.setColor(3355443);
                screenGraphics.fillRect(0, dialogTop, Utils.screenWidth, dialogHeight);
                setClip(0, dialogTextY, Utils.screenWidth - 10, dialogHeight);
                String yesText = GameData.texts[52];
                String noText = GameData.texts[53];
                if (state == 8) {
                    drawText(GameData.texts[54] + " <o>" + speakerNames[interactingObject.type] + "</o> " + GameData.texts[55],
                            Utils.centerX, dialogTextY, 17);
                } else if (state == 9) {
                    drawText(GameData.texts[56], Utils.centerX, dialogTextY, 17);
                    yesText = GameData.texts[84];
                    noText = GameData.texts[85];
                }
                if (dialogChoice == 0) {
                    yesText = ">" + yesText;
                } else {
                    noText = ">" + noText;
                }
                drawText(yesText, Utils.centerX >> 1, dialogTextY + 30, 17);
                drawText(noText, Utils.centerX + (Utils.centerX >> 1), dialogTextY + 30, 17);
                return;
            }
            case 10: {
                // Ending screen text on black.
                setOrigin(0, 0);
                setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                fillBackground(0);
                drawText(GameData.texts[44], Utils.centerX, Utils.centerY, 3);
                return;
            }
            case 11: {
                setOrigin(0, 0);
                setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                fillBackground(0);
                drawText(GameData.texts[90], Utils.centerX, Utils.centerY, 3);
                // the help text starts with its paragraph count, paragraphs end with '#'
                int paragraphCount = Integer.parseInt("" + GameData.texts[90].charAt(1));
                // First pass: each paragraph is drawn into a one-line clip only to learn its line
                // count from drawText, and the screen is cleared before the real pass. For a text
                // "x2ab#cd#" the paragraphs are "ab" and "cd".
                int[] lineCounts = new int[paragraphCount];
                int start = 2;
                int textY = 0;
                for (int i = 0; i < paragraphCount; i++) {
                    setOrigin(0, 0);
                    setClip(0, 0, Utils.screenWidth, Utils.LINE_HEIGHT);
                    int end = GameData.texts[90].indexOf("#", start);
                    lineCounts[i] = drawText(GameData.texts[90].substring(start, end), Utils.centerX, 0, 17);
                    start = end + 1;
                }
                setOrigin(0, 0);
                setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                fillBackground(0);
                int textStart = 2;
                int totalLines = 0;
                // Second pass draws each paragraph in its own clip below the previous one, shifted
                // up by helpScroll lines.
                for (int i = 0; i < paragraphCount; i++) {
                    setOrigin(0, textY - helpScroll * Utils.LINE_HEIGHT);
                    setClip(0, textY, Utils.screenWidth, Utils.LINE_HEIGHT * lineCounts[i]);
                    int end = GameData.texts[90].indexOf("#", textStart);
                    drawText(GameData.texts[90].substring(textStart, end), Utils.centerX, textY, 17);
                    textY += Utils.LINE_HEIGHT * lineCounts[i];
                    textStart = end + 1;
                    totalLines += lineCounts[i];
                }
                // Clears the bottom 20 pixels plus the leftover of the line grid for the two
                // labels.
                int remainder = Utils.screenHeight % Utils.LINE_HEIGHT;
                setOrigin(0, Utils.screenHeight - (20 + remainder));
                setClip(0, 0, Utils.screenWidth, 20 + remainder);
                fillBackground(0);
                setOrigin(0, 0);
                setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                // One line past the end, the right label changes to texts[82] and optionAtEnd is
                // set, so the next page key jumps back to the top.
                if (helpScroll == totalLines + 1) {
                    drawText("Ok", 0, Utils.screenHeight, 36);
                    drawText(GameData.texts[82], Utils.screenWidth, Utils.screenHeight, 40);
                    optionAtEnd = true;
                    return;
                }
                drawText("Ok", 0, Utils.screenHeight, 36);
                drawText(GameData.texts[81], Utils.screenWidth, Utils.screenHeight, 40);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Updates every sprite's offScreen flag, then draws the visible ones. A sprite's x is its
     * centre and y its bottom; images are horizontal strips of width-wide cells selected through
     * the clip.
     */
    private void drawSprites() {
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            if (sprite.x >= cameraX - sprite.width && sprite.x <= cameraX + Utils.screenWidth + sprite.width
                    && sprite.y >= cameraY - sprite.height && sprite.y <= cameraY + Utils.screenHeight + sprite.height) {
                sprite.offScreen = false;
            } else {
                sprite.offScreen = true;
            }
            if (!sprite.offScreen && sprite.state != 4 && sprite.imageId >= 0) {
                int drawX = sprite.x - cameraX - (sprite.width >> 1);
                int drawY = sprite.y - cameraY - sprite.height;
                switch (sprite.type) {
                    case 1:
                        screenGraphics.setClip(drawX, drawY, sprite.width, sprite.height);
                        screenGraphics.drawImage(getImage(sprite.imageId), drawX - sprite.frame * sprite.width, drawY, 20);
                        // Type 1 also draws image 48 params[11] pixels below its top while waiting
                        // or recoiling; a diving sprite skips it.
                        if (sprite.params[10] != 0 && sprite.params[10] != 1) {
                            continue;
                        }
                        screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
                        screenGraphics.drawImage(getImage(48), drawX, drawY + sprite.params[11], 20);
                        break;
                    case 13:
                    case 14: {
                        int frameOffsetY = 0;
                        int flashX = 0;
                        int flashY = 0;
                        int flashFrameX = 0;
                        // Types 13 and 14 take a row from the facing, 20 pixels per direction, and
                        // show a 14 by 12 flash cell during the first 100 ms of their contact
                        // cooldown.
                        switch (sprite.direction) {
                            case 0:
                                frameOffsetY = 80;
                                flashX = 6;
                                flashY = -7;
                                flashFrameX = 28;
                                break;
                            case 1:
                                frameOffsetY = 100;
                                flashX = 16;
                                flashY = -7;
                                flashFrameX = 42;
                                break;
                            case 3:
                                frameOffsetY = 120;
                                flashX = 18;
                                flashY = 1;
                                flashFrameX = 56;
                                break;
                            case 4:
                                frameOffsetY = 140;
                                flashX = 15;
                                flashY = 7;
                                flashFrameX = 70;
                                break;
                            case 5:
                                flashX = 6;
                                flashY = 6;
                                flashFrameX = 84;
                                break;
                            case 6:
                                frameOffsetY = 20;
                                flashX = -6;
                                flashY = 8;
                                flashFrameX = 98;
                                break;
                            case 7:
                                frameOffsetY = 40;
                                flashX = -11;
                                flashY = 1;
                                flashFrameX = 0;
                                break;
                            case 8:
                                frameOffsetY = 60;
                                flashX = -7;
                                flashY = -7;
                                flashFrameX = 14;
                                break;
                            default:
                                break;
                        }
                        screenGraphics.setClip(drawX, drawY, sprite.width, sprite.height);
                        // Death image 43 has a single row and cell.
                        if (sprite.imageId == 43) {
                            frameOffsetY = 0;
                            sprite.frame = 0;
                        }
                        screenGraphics.drawImage(getImage(sprite.imageId), drawX - sprite.frame * sprite.width,
                                drawY - frameOffsetY, 20);
                        if (sprite.params[1] > 0 && sprite.params[1] < 100) {
                            screenGraphics.setClip(drawX + flashX, drawY + flashY, 14, 12);
                            screenGraphics.drawImage(getImage(13), drawX - flashFrameX + flashX, drawY + flashY, 20);
                        }
                        break;
                    }
                    case 15: {
                        int frameOffsetY = 0;
                        int flashX = 0;
                        int flashY = 0;
                        int flash2X = 0;
                        int flash2Y = 0;
                        int flashFrameX = 0;
                        // Type 15 uses 31-pixel rows and two flashes; facings 3 and 7 move the
                        // first flash to -1000, out of view, leaving one.
                        switch (sprite.direction) {
                            case 0:
                                frameOffsetY = 124;
                                flashX = 18;
                                flashY = -6;
                                flash2X = 6;
                                flash2Y = -6;
                                flashFrameX = 28;
                                break;
                            case 1:
                                frameOffsetY = 155;
                                flashX = 8;
                                flashY = -5;
                                flash2X = 21;
                                flash2Y = 5;
                                flashFrameX = 42;
                                break;
                            case 3:
                                frameOffsetY = 186;
                                flashX = -1000;
                                flashY = -1000;
                                flash2X = 13;
                                flash2Y = 6;
                                flashFrameX = 56;
                                break;
                            case 4:
                                frameOffsetY = 217;
                                flashX = 26;
                                flashY = 4;
                                flash2X = 10;
                                flash2Y = 5;
                                flashFrameX = 70;
                                break;
                            case 5:
                                flashX = 3;
                                flashY = 4;
                                flash2X = 17;
                                flash2Y = 4;
                                flashFrameX = 84;
                                break;
                            case 6:
                                frameOffsetY = 31;
                                flashX = -6;
                                flashY = 6;
                                flash2X = 12;
                                flash2Y = 6;
                                flashFrameX = 98;
                                break;
                            case 7:
                                frameOffsetY = 62;
                                flashX = -1000;
                                flashY = -1000;
                                flash2X = 5;
                                flash2Y = 6;
                                flashFrameX = 0;
                                break;
                            case 8:
                                frameOffsetY = 93;
                                flashX = 13;
                                flashY = -5;
                                flash2X = 0;
                                flash2Y = -5;
                                flashFrameX = 14;
                                break;
                            default:
                                break;
                        }
                        screenGraphics.setClip(drawX, drawY, sprite.width, sprite.height);
                        screenGraphics.drawImage(getImage(sprite.imageId), drawX - sprite.frame * sprite.width,
                                drawY - frameOffsetY, 20);
                        if (sprite.params[1] > 0 && sprite.params[1] < 100) {
                            screenGraphics.setClip(drawX + flashX, drawY + flashY, 14, 12);
                            screenGraphics.drawImage(getImage(13), drawX - flashFrameX + flashX, drawY + flashY, 20);
                        }
                        if (sprite.params[1] > 0 && sprite.params[1] < 100) {
                            screenGraphics.setClip(drawX + flash2X, drawY + flash2Y, 14, 12);
                            screenGraphics.drawImage(getImage(13), drawX - flashFrameX + flash2X, drawY + flash2Y, 20);
                        }
                        break;
                    }
                    default:
                        screenGraphics.setClip(drawX, drawY, sprite.width, sprite.height);
                        screenGraphics.drawImage(getImage(sprite.imageId), drawX - sprite.frame * sprite.width, drawY, 20);
                        break;
                }
            }
        }
    }

    /**
     * Returns the value for GameData.difficulty 0, 1 or 2, and -1 for any other value.
     */
    private static int pickByDifficulty(int easy, int normal, int hard) {
        switch (GameData.difficulty) {
            case 0:
                return easy;
            case 1:
                return normal;
            case 2:
                return hard;
            default:
                return -1;
        }
    }

    /**
     * Turns a row-major tile index into the tile's top-left pixel: on a 40-tile-wide map, index 85
     * is column 5, row 2, pixel (60, 24).
     */
    private int spawnTileSprite(int tile, byte spriteType) {
        return spawnSprite(tile % tileMap.getWidth(TileMap.IN_TILES) * tileWidth,
                tile / tileMap.getWidth(TileMap.IN_TILES) * tileHeight, spriteType);
    }

    /**
     * Creates a sprite of the given type and returns its slot; unknown types create nothing and
     * return 0. The first dead sprite's slot is reused, else the sprite goes at the end, growing
     * the array by five when full.
     */
    private int spawnSprite(int x, int y, byte spriteType) {
        // reuse the slot of a dead sprite where possible
        int freeSlot = -1;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].health <= 0 && sprites[i].state == 4) {
                freeSlot = i;
                break;
            }
        }
        if (freeSlot < 0 && spriteCount >= sprites.length) {
            Sprite[] grown = new Sprite[spriteCount + 5];
            System.arraycopy(sprites, 0, grown, 0, sprites.length);
            sprites = grown;
        }
        Sprite sprite = new Sprite(spriteType, x, y, 5);
        switch (spriteType) {
            // Type 4 counts as a minion and falls through to share type 0's setup, with its own
            // health and image.
            case 4:
                minionCount++;
            case 0: {
                if (spriteType == 0) {
                    if (GameData.stage == 4) {
                        sprite.health = pickByDifficulty(20, 40, 60);
                    } else {
                        sprite.health = pickByDifficulty(10, 15, 20);
                    }
                    sprite.imageId = 45;
                } else {
                    sprite.health = pickByDifficulty(40, 60, 80);
                    sprite.imageId = 44;
                }
                sprite.width = 17;
                sprite.height = 17;
                sprite.radius = 10;
                sprite.timer = randomRange(500, 2000);
                sprite.params = new int[5];
                sprite.params[0] = randomRange(20, 30);
                sprite.params[1] = 0;
                sprite.params[2] = 140;
                sprite.params[3] = 4;
                sprite.params[4] = 4;
                sprite.speed = pickByDifficulty(1, 1, 2);
                break;
            }
            case 1:
                // Type 1 moves a quarter of its width right, 11 pixels, and is added to the shot
                // slots.
                sprite.width = 47;
                sprite.height = 59;
                sprite.x += sprite.width >> 1 >> 1;
                sprite.imageId = 47;
                sprite.health = pickByDifficulty(100, 150, 200);
                sprite.radius = 20;
                sprite.params = new int[12];
                sprite.params[0] = randomRange(40, 60);
                sprite.params[1] = 0;
                sprite.params[2] = 140;
                sprite.params[3] = 4;
                sprite.params[4] = 2;
                sprite.params[5] = sprite.x;
                sprite.params[6] = sprite.y;
                sprite.params[7] = 0;
                sprite.params[8] = 0;
                sprite.params[9] = 0;
                sprite.params[10] = 0;
                sprite.params[11] = 28;
                enemyShots[enemyShotCount] = sprite;
                enemyShotCount++;
                break;
            case 2:
            case 3:
                sprite.health = spriteType == 2 ? 50 : 1;
                sprite.width = 33;
                sprite.height = 28;
                sprite.imageId = 24;
                sprite.radius = 10;
                sprite.timer = 0;
                sprite.params = new int[5];
                sprite.params[0] = 0;
                sprite.params[1] = 0;
                sprite.params[2] = 140;
                sprite.params[3] = 4;
                sprite.params[4] = 4;
                // State 10 keeps these out of the target list.
                sprite.state = 10;
                break;
            case 5:
                sprite.health = pickByDifficulty(750, 1200, 1500);
                // The giant's sprite stands 90 pixels above its spawn point and has no image;
                // drawScene draws the giant from the giant fields.
                sprite.y -= 90;
                sprite.imageId = -1;
                sprite.radius = 75;
                sprite.params = new int[5];
                sprite.params[0] = 0;
                sprite.params[1] = 0;
                sprite.params[2] = 10000;
                sprite.params[3] = 0;
                sprite.params[4] = 0;
                giantX = sprite.x;
                giantY = sprite.y;
                giantIndex = spriteCount;
                giantLastHealth = sprite.health;
                break;
            case 6:
                sprite.health = pickByDifficulty(75, 120, 150);
                // State 11 keeps the behaviour running off screen; on stages 4 and 9 state 10 is
                // used, which keeps the spawner out of the target list.
                sprite.state = GameData.stage != 4 && GameData.stage != 9 ? 11 : 10;
                sprite.width = 26;
                sprite.height = 14;
                sprite.imageId = 46;
                sprite.radius = 10;
                sprite.params = new int[9];
                sprite.params[0] = randomRange(30, 40);
                sprite.params[1] = 0;
                sprite.params[2] = 400;
                sprite.params[3] = 0;
                sprite.params[4] = 3;
                // Child slots, -1 while empty.
                sprite.params[5] = -1;
                sprite.params[6] = -1;
                sprite.params[7] = -1;
                sprite.params[8] = -1;
                break;
            case 7:
                sprite.x += randomRange(-10, 10);
                sprite.health = pickByDifficulty(25, 38, 50);
                sprite.state = 11;
                sprite.width = 13;
                sprite.height = 29;
                sprite.imageId = 49;
                sprite.radius = 6;
                sprite.params = new int[7];
                sprite.params[0] = randomRange(10, 20);
                sprite.params[1] = 0;
                sprite.params[2] = 300;
                sprite.params[3] = 4;
                sprite.params[4] = 2;
                // Initial vertical speed, 4 pixels per tick downwards.
                sprite.params[5] = 4;
                sprite.params[6] = randomRange(0, 40);
                break;
            case 8:
                sprite.health = pickByDifficulty(75, 120, 150);
                sprite.state = 11;
                sprite.width = 28;
                sprite.height = 20;
                sprite.imageId = 50;
                sprite.radius = 10;
                sprite.params = new int[9];
                sprite.params[0] = randomRange(20, 30);
                sprite.params[1] = 0;
                sprite.params[2] = 600;
                sprite.params[3] = 1;
                sprite.params[4] = 2;
                sprite.params[5] = -1;
                sprite.params[6] = -1;
                sprite.params[7] = -1;
                sprite.params[8] = -1;
                break;
            case 9:
                sprite.y -= 20;
                sprite.health = pickByDifficulty(100, 150, 200);
                sprite.width = 21;
                sprite.height = 54;
                sprite.imageId = 31;
                sprite.radius = 4;
                sprite.params = new int[5];
                sprite.params[0] = randomRange(40, 50);
                sprite.params[1] = 0;
                sprite.params[2] = 300;
                sprite.params[3] = 6;
                sprite.params[4] = 3;
                break;
            case 10:
                // Two health; its contact cooldown starts at 1, so it cannot hurt until that first
                // cooldown has run out.
                sprite.health = 2;
                sprite.width = 26;
                sprite.height = 38;
                sprite.imageId = 32;
                sprite.radius = 0;
                sprite.timer = 0;
                sprite.params = new int[5];
                sprite.params[0] = 0;
                sprite.params[1] = 1;
                sprite.params[2] = 140;
                sprite.params[3] = 4;
                sprite.params[4] = 4;
                sprite.state = 10;
                break;
            case 11:
                sprite.health = pickByDifficulty(150, 220, 300);
                sprite.width = 30;
                sprite.height = 50;
                sprite.imageId = 40;
                sprite.radius = 4;
                sprite.timer = 0;
                sprite.state = GameData.stage != 4 && GameData.stage != 9 ? 11 : 10;
                sprite.params = new int[7];
                sprite.params[0] = 0;
                sprite.params[1] = 0;
                sprite.params[2] = 220;
                sprite.params[3] = 0;
                sprite.params[4] = 3;
                sprite.params[5] = -1;
                sprite.params[6] = -1;
                break;
            case 12:
                sprite.x += randomRange(-15, 15);
                sprite.y += randomRange(-15, 15);
                if (GameData.stage == 9) {
                    sprite.health = pickByDifficulty(50, 70, 90);
                } else {
                    sprite.health = pickByDifficulty(25, 30, 50);
                }
                sprite.imageId = 29;
                sprite.width = 10;
                sprite.height = 17;
                sprite.radius = 10;
                sprite.timer = randomRange(500, 2000);
                sprite.params = new int[5];
                sprite.params[0] = randomRange(30, 40);
                sprite.params[1] = 0;
                sprite.params[2] = 140;
                sprite.params[3] = 0;
                sprite.params[4] = 3;
                break;
            case 13:
            case 14:
                // Type 13 gets more health and image 42; type 14 uses image 44.
                if (sprite.type == 13) {
                    sprite.health = pickByDifficulty(40, 60, 80);
                    sprite.imageId = 42;
                } else {
                    sprite.health = pickByDifficulty(20, 30, 40);
                    sprite.imageId = 44;
                }
                sprite.width = 15;
                sprite.height = 20;
                sprite.radius = 12;
                sprite.direction = 5;
                sprite.params = new int[7];
                sprite.params[0] = randomRange(30, 40);
                sprite.params[1] = 0;
                sprite.params[2] = 200;
                sprite.params[3] = 0;
                sprite.params[4] = 0;
                sprite.params[5] = sprite.x;
                sprite.params[6] = sprite.y;
                break;
            case 15:
                sprite.health = pickByDifficulty(150, 220, 300);
                sprite.imageId = 28;
                sprite.width = 24;
                sprite.height = 31;
                sprite.radius = 12;
                sprite.direction = 5;
                sprite.params = new int[8];
                sprite.params[0] = randomRange(30, 40);
                sprite.params[1] = 0;
                sprite.params[2] = 200;
                sprite.params[3] = 0;
                sprite.params[4] = 0;
                sprite.params[5] = sprite.x;
                sprite.params[6] = sprite.y;
                sprite.params[7] = 0;
                break;
            case 16:
                sprite.health = pickByDifficulty(800, 1000, 1200);
                sprite.imageId = -1;
                sprite.width = 55;
                sprite.height = 79;
                sprite.radius = 10;
                sprite.state = 11;
                sprite.params = new int[9];
                sprite.params[0] = 0;
                sprite.params[1] = 0;
                sprite.params[2] = 200;
                sprite.params[3] = 0;
                sprite.params[4] = 0;
                // First attack at 5000 ms; params[8] drives the mouth and bob.
                sprite.params[5] = 5000;
                sprite.params[6] = -1;
                sprite.params[7] = 0;
                sprite.params[8] = 0;
                mutantIndex = spriteCount;
                mutantX = sprite.x;
                mutantY = sprite.y;
                mutantDeathCounter = 0;
                break;
            case 17:
                // Each strike opens the mutant's mouth through params[8].
                if (mutantIndex >= 0) {
                    sprites[mutantIndex].params[8]++;
                }
                sprite.health = pickByDifficulty(30, 45, 60);
                sprite.imageId = 36;
                sprite.width = 12;
                sprite.height = 24;
                sprite.radius = 4;
                sprite.state = 11;
                sprite.params = new int[5];
                sprite.params[0] = 0;
                sprite.params[1] = 0;
                sprite.params[2] = 200;
                sprite.params[3] = 0;
                sprite.params[4] = 3;
                break;
            case 18:
                // A frame time of 90000 ms keeps this type's animation from advancing in practice.
                sprite.health = pickByDifficulty(50, 75, 100);
                sprite.width = 16;
                sprite.height = 32;
                sprite.radius = 2;
                sprite.params = new int[5];
                sprite.params[0] = randomRange(30, 40);
                sprite.params[1] = 0;
                sprite.params[2] = 90000;
                sprite.params[3] = 0;
                sprite.params[4] = 0;
                break;
            default:
                return 0;
        }
        // Returns the slot the sprite went into.
        if (freeSlot < 0) {
            sprites[spriteCount] = sprite;
            spriteCount++;
            return spriteCount - 1;
        }
        sprites[freeSlot] = sprite;
        return freeSlot;
    }

    /**
     * Adds one map object from a tile index, -1 placing it off the map at (-500, -500), and sets
     * its look by type; the tile index is stored in health.
     */
    private void addMapObject(int tileIndex, byte objectType) {
        if (mapObjectCount >= mapObjects.length) {
            Sprite[] grown = new Sprite[mapObjectCount + 5];
            System.arraycopy(mapObjects, 0, grown, 0, mapObjects.length);
            mapObjects = grown;
        }
        Sprite object;
        if (tileIndex == -1) {
            object = new Sprite(objectType, -500, -500, 5);
        } else {
            object = new Sprite(objectType, tileIndex % tileMap.getWidth(TileMap.IN_TILES) * tileWidth,
                    tileIndex / tileMap.getWidth(TileMap.IN_TILES) * tileHeight, 5);
        }
        object.health = tileIndex;
        mapObjects[mapObjectCount] = object;
        mapObjectCount++;
        // Pickup objects share an 11 by 9 box, image 18 and state 0, raised 3 pixels; each key
        // item (type 12) lowers missingKeyItems.
        switch (objectType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 12:
            case 14:
            case 15:
            case 16:
                object.state = 0;
                object.width = 11;
                object.height = 9;
                object.y -= 3;
                object.imageId = 18;
                if (objectType == 12) {
                    missingKeyItems--;
                    return;
                }
                break;
            // Types 6 to 11 stand in state 3, which the interaction check skips; they differ only
            // in image, size and centring.
            case 6:
                object.imageId = 60;
                object.width = 20;
                object.height = 26;
                object.x -= 10;
                object.state = 3;
                return;
            case 7:
                object.imageId = 62;
                object.width = 20;
                object.height = 26;
                object.x -= 10;
                object.state = 3;
                return;
            case 8:
                object.imageId = 59;
                object.state = 3;
                object.width = 15;
                object.x -= 7;
                object.height = 24;
                return;
            case 9:
                object.imageId = 57;
                object.width = 20;
                object.height = 26;
                object.x -= 10;
                object.state = 3;
                return;
            case 10:
                object.imageId = 58;
                object.width = 13;
                object.height = 24;
                object.x -= 6;
                object.state = 3;
                return;
            case 11:
                object.imageId = 61;
                object.width = 15;
                object.height = 24;
                object.x -= 7;
                object.state = 3;
                return;
            // The suit starts with 1500 energy and 1000 armour, or half that on stages 4 and 9,
            // and its index is remembered.
            case 13:
                object.imageId = 82;
                object.width = 27;
                object.height = 31;
                object.x -= 10;
                object.y -= 12;
                if (GameData.stage != 4 && GameData.stage != 9) {
                    suitEnergy = 1500;
                    suitArmor = 1000;
                } else {
                    suitEnergy = 750;
                    suitArmor = 500;
                }
                suitObjectIndex = mapObjectCount - 1;
                break;
            default:
                break;
        }
    }

    /**
     * Places the player at the top-left pixel of a tile: tile (5, 3) gives (60, 36).
     */
    private void setPlayerTile(int tileX, int tileY) {
        playerX = tileX * tileWidth;
        playerY = tileY * tileHeight;
    }

    /**
     * Draws the player: image row and muzzle offsets from the facing, then the walk cell, hurt
     * overlay and muzzle flashes. On foot at 0 health it draws the fallen image and switches to
     * the retry prompt.
     */
    private void drawPlayer() {
        screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
        // The suit's clip is 27 by 31 pixels, 18 left of and 41 above the feet; on foot the clip
        // is the player box.
        if (playerMode == 0) {
            screenGraphics.setClip(playerX - cameraX - 18, playerY - cameraY - 41, 27, 31);
        } else {
            screenGraphics.setClip(playerX - cameraX - 10, playerY - cameraY - playerHeight, playerWidth, playerHeight);
        }
        // frame row and muzzle flash placement for each facing direction
        switch (playerDirection) {
            // Each facing sets the suit or on-foot image row and, for muzzle frames 0 and 1, the
            // flash cell size and its offsets from the player's foot point; muzzle frame 2 keeps
            // the previous values.
            case 0:
                walkFrameOffset = 0;
                if (playerMode == 0) {
                    directionFrameOffset = 126;
                    if (muzzleFrame == 0) {
                        muzzleHeight = 6;
                        muzzleWidth = 6;
                        muzzleX = -14;
                        muzzleY = 47;
                        muzzleImageOffset = -12;
                        muzzle2X = 0;
                        muzzle2Y = 47;
                        muzzle2ImageOffset = -12;
                    } else if (muzzleFrame == 1) {
                        muzzleHeight = 9;
                        muzzleWidth = 11;
                        muzzleX = -13;
                        muzzleY = 50;
                        muzzleImageOffset = -21;
                        muzzle2X = -1;
                        muzzle2Y = 50;
                        muzzle2ImageOffset = -21;
                    }
                    break;
                }
                directionFrameOffset = 78;
                if (muzzleFrame == 0) {
                    muzzleX = -2;
                    muzzleY = playerHeight + 4;
                    muzzleImageOffset = -12;
                    muzzleHeight = 6;
                    muzzleWidth = 6;
                } else if (muzzleFrame == 1) {
                    muzzleX = -3;
                    muzzleY = playerHeight + 6;
                    muzzleImageOffset = -21;
                    muzzleHeight = 9;
                    muzzleWidth = 10;
                }
                break;
            case 1:
                walkFrameOffset = 0;
                if (playerMode == 0) {
                    directionFrameOffset = 157;
                    if (muzzleFrame == 0) {
                        muzzleHeight = 6;
                        muzzleWidth = 6;
                        muzzleX = -4;
                        muzzleY = 46;
                        muzzleImageOffset = -18;
                        muzzle2X = 8;
                        muzzle2Y = 42;
                        muzzle2ImageOffset = -18;
                    } else if (muzzleFrame == 1) {
                        muzzleHeight = 9;
                        muzzleWidth = 10;
                        muzzleX = -6;
                        muzzleY = 48;
                        muzzleImageOffset = -31;
                        muzzle2X = 7;
                        muzzle2Y = 45;
                        muzzle2ImageOffset = -31;
                    }
                    break;
                }
                directionFrameOffset = 97;
                if (muzzleFrame == 0) {
                    muzzleX = 3;
                    muzzleY = playerHeight + 6;
                    muzzleImageOffset = -18;
                    muzzleHeight = 6;
                    muzzleWidth = 6;
                } else if (muzzleFrame == 1) {
                    muzzleX = 3;
                    muzzleY = playerHeight + 9;
                    muzzleImageOffset = -30;
                    muzzleHeight = 9;
                    muzzleWidth = 10;
                }
                break;
            case 3:
                walkFrameOffset = 0;
                if (playerMode == 0) {
                    directionFrameOffset = 189;
                    if (muzzleFrame == 0) {
                        muzzleHeight = 6;
                        muzzleWidth = 6;
                        muzzleX = 1;
                        muzzleY = 38;
                        muzzleImageOffset = -24;
                        muzzle2X = 1;
                        muzzle2Y = 40;
                        muzzle2ImageOffset = -24;
                    } else if (muzzleFrame == 1) {
                        muzzleHeight = 9;
                        muzzleWidth = 10;
                        muzzleX = 4;
                        muzzleY = 38;
                        muzzleImageOffset = -42;
                        muzzle2X = 4;
                        muzzle2Y = 40;
                        muzzle2ImageOffset = -42;
                    }
                    break;
                }
                directionFrameOffset = 117;
                if (muzzleFrame == 0) {
                    muzzleX = 3;
                    muzzleY = playerHeight - 2;
                    muzzleImageOffset = -24;
                    muzzleHeight = 6;
                    muzzleWidth = 6;
                } else if (muzzleFrame == 1) {
                    muzzleX = 3;
                    muzzleY = playerHeight - 1;
                    muzzleImageOffset = -41;
                    muzzleHeight = 9;
                    muzzleWidth = 10;
                }
                break;
            case 4:
                walkFrameOffset = 0;
                if (playerMode == 0) {
                    directionFrameOffset = 220;
                    if (muzzleFrame == 0) {
                        muzzleHeight = 6;
                        muzzleWidth = 6;
                        muzzleX = -6;
                        muzzleY = 35;
                        muzzleImageOffset = -30;
                        muzzle2X = 5;
                        muzzle2Y = 35;
                        muzzle2ImageOffset = -30;
                    } else if (muzzleFrame == 1) {
                        muzzleHeight = 9;
                        muzzleWidth = 10;
                        muzzleX = -6;
                        muzzleY = 35;
                        muzzleImageOffset = -52;
                        muzzle2X = 5;
                        muzzle2Y = 35;
                        muzzle2ImageOffset = -52;
                    }
                    break;
                }
                directionFrameOffset = 136;
                if (muzzleFrame == 0) {
                    muzzleX = 3;
                    muzzleY = playerHeight - 10;
                    muzzleImageOffset = -30;
                    muzzleHeight = 6;
                    muzzleWidth = 6;
                } else if (muzzleFrame == 1) {
                    muzzleX = 3;
                    muzzleY = playerHeight - 10;
                    muzzleImageOffset = -53;
                    muzzleHeight = 9;
                    muzzleWidth = 10;
                }
                break;
            case 5:
                walkFrameOffset = 0;
                if (playerMode == 0) {
                    directionFrameOffset = 0;
                    if (muzzleFrame == 0) {
                        muzzleHeight = 6;
                        muzzleWidth = 6;
                        muzzleX = -16;
                        muzzleY = 35;
                        muzzleImageOffset = -36;
                        muzzle2X = -3;
                        muzzle2Y = 35;
                        muzzle2ImageOffset = -36;
                    } else if (muzzleFrame == 1) {
                        muzzleHeight = 9;
                        muzzleWidth = 10;
                        muzzleX = -18;
                        muzzleY = 35;
                        muzzleImageOffset = -63;
                        muzzle2X = -4;
                        muzzle2Y = 35;
                        muzzle2ImageOffset = -63;
                    }
                    break;
                }
                directionFrameOffset = 0;
                if (muzzleFrame == 0) {
                    muzzleX = -3;
                    muzzleY = playerHeight - 8;
                    muzzleImageOffset = -36;
                    muzzleHeight = 6;
                    muzzleWidth = 6;
                } else if (muzzleFrame == 1) {
                    muzzleX = -3;
                    muzzleY = playerHeight - 8;
                    muzzleImageOffset = -62;
                    muzzleHeight = 9;
                    muzzleWidth = 10;
                }
                break;
            case 6:
                walkFrameOffset = 0;
                if (playerMode == 0) {
                    directionFrameOffset = 32;
                    if (muzzleFrame == 0) {
                        muzzleHeight = 6;
                        muzzleWidth = 6;
                        muzzleX = -13;
                        muzzleY = 35;
                        muzzleImageOffset = -42;
                        muzzle2X = 0;
                        muzzle2Y = 35;
                        muzzle2ImageOffset = -42;
                    } else if (muzzleFrame == 1) {
                        muzzleHeight = 9;
                        muzzleWidth = 10;
                        muzzleX = -15;
                        muzzleY = 35;
                        muzzleImageOffset = -74;
                        muzzle2X = -7;
                        muzzle2Y = 35;
                        muzzle2ImageOffset = -74;
                    }
                    break;
                }
                directionFrameOffset = 19;
                if (muzzleFrame == 0) {
                    muzzleX = -12;
                    muzzleY = playerHeight - 7;
                    muzzleImageOffset = -42;
                    muzzleHeight = 6;
                    muzzleWidth = 6;
                } else if (muzzleFrame == 1) {
                    muzzleX = -13;
                    muzzleY = playerHeight - 7;
                    muzzleImageOffset = -74;
                    muzzleHeight = 9;
                    muzzleWidth = 10;
                }
                break;
            case 7:
                walkFrameOffset = 0;
                if (playerMode == 0) {
                    directionFrameOffset = 63;
                    if (muzzleFrame == 0) {
                        muzzleHeight = 6;
                        muzzleWidth = 6;
                        muzzleX = -16;
                        muzzleY = 38;
                        muzzleImageOffset = 0;
                        muzzle2X = -16;
                        muzzle2Y = 40;
                        muzzle2ImageOffset = 0;
                    } else if (muzzleFrame == 1) {
                        muzzleHeight = 9;
                        muzzleWidth = 10;
                        muzzleX = -18;
                        muzzleY = 38;
                        muzzleImageOffset = 0;
                        muzzle2X = -18;
                        muzzle2Y = 40;
                        muzzle2ImageOffset = 0;
                    }
                    break;
                }
                directionFrameOffset = 38;
                if (muzzleFrame == 0) {
                    muzzleX = -15;
                    muzzleY = playerHeight - 2;
                    muzzleImageOffset = 0;
                    muzzleHeight = 6;
                    muzzleWidth = 6;
                } else if (muzzleFrame == 1) {
                    muzzleX = -19;
                    muzzleY = playerHeight - 2;
                    muzzleImageOffset = 0;
                    muzzleHeight = 9;
                    muzzleWidth = 10;
                }
                break;
            case 8:
                walkFrameOffset = 0;
                if (playerMode == 0) {
                    directionFrameOffset = 95;
                    if (muzzleFrame == 0) {
                        muzzleHeight = 6;
                        muzzleWidth = 6;
                        muzzleX = -14;
                        muzzleY = 44;
                        muzzleImageOffset = -6;
                        muzzle2X = -4;
                        muzzle2Y = 47;
                        muzzle2ImageOffset = -6;
                    } else if (muzzleFrame == 1) {
                        muzzleHeight = 9;
                        muzzleWidth = 10;
                        muzzleX = -16;
                        muzzleY = 44;
                        muzzleImageOffset = -10;
                        muzzle2X = -6;
                        muzzle2Y = 50;
                        muzzle2ImageOffset = -10;
                    }
                    break;
                }
                directionFrameOffset = 58;
                if (muzzleFrame == 0) {
                    muzzleX = -13;
                    muzzleY = playerHeight + 6;
                    muzzleImageOffset = -6;
                    muzzleHeight = 6;
                    muzzleWidth = 6;
                } else if (muzzleFrame == 1) {
                    muzzleX = -14;
                    muzzleY = playerHeight + 9;
                    muzzleImageOffset = 11;
                    muzzleHeight = 9;
                    muzzleWidth = 10;
                }
                break;
            default:
                break;
        }
        // Walk cycle: on foot cell 0 for counts 0 to 3 and the cell 15 pixels over for 4 to 7,
        // then the counter restarts; the suit uses 8 and 16 with 27-pixel cells.
        int walkStep = 4;
        int walkCycle = 8;
        if (playerMode == 0) {
            walkStep = 8;
            walkCycle = 16;
        }
        if (walkCounter < walkStep) {
            walkFrameOffset = 0;
        } else if (walkCounter < walkCycle) {
            if (playerMode == 0) {
                walkFrameOffset = 27;
            } else {
                walkFrameOffset = 15;
            }
        } else {
            walkCounter = 0;
        }
        if (playerMode == 0) {
            screenGraphics.drawImage(getImage(80), playerX - cameraX - 18 - walkFrameOffset,
                    playerY - cameraY - 42 - directionFrameOffset, 20);
        } else if (playerHealth <= 0) {
            screenGraphics.setClip(playerX - cameraX - 12, playerY - cameraY - 16, 24, 16);
            screenGraphics.drawImage(getImage(11), playerX - cameraX - 12, playerY - cameraY - 16, 20);
            // Drawing the dead player opens the retry prompt.
            state = 9;
        } else {
            screenGraphics.drawImage(getImage(9), playerX - cameraX - 10 - walkFrameOffset,
                    playerY - cameraY - playerHeight - directionFrameOffset, 20);
        }
        // The two hurt overlays are drawn once hurtTimer has counted past 1.
        if (hurtTimer > 1) {
            screenGraphics.setClip(playerX - cameraX - 10, playerY - cameraY - playerHeight, 18, 18);
            screenGraphics.drawImage(getImage(14), playerX - cameraX - 10 - hitFrame * 18, playerY - cameraY - playerHeight, 20);
            screenGraphics.setClip(playerX - cameraX - 10, playerY - cameraY - playerHeight, 14, 11);
            screenGraphics.drawImage(getImage(10), playerX - cameraX - 10 - hitFlashFrame * 14,
                    playerY - cameraY - playerHeight, 20);
        }
        // Muzzle flashes show only while attacking and on muzzle frames 0 and 1; the suit adds its
        // second flash.
        if (attackSprite >= 0 && muzzleFrame < 2) {
            screenGraphics.setClip(playerX - cameraX + muzzleX, playerY - cameraY - muzzleY, muzzleWidth, muzzleHeight);
            screenGraphics.drawImage(getImage(muzzleFrame == 0 ? 12 : 13), playerX - cameraX + muzzleX + muzzleImageOffset,
                    playerY - cameraY - muzzleY, 20);
            if (playerMode == 0) {
                screenGraphics.setClip(playerX - cameraX + muzzle2X, playerY - cameraY - muzzle2Y, muzzleWidth, muzzleHeight);
                screenGraphics.drawImage(getImage(muzzleFrame == 0 ? 12 : 13),
                        playerX - cameraX + muzzle2X + muzzle2ImageOffset, playerY - cameraY - muzzle2Y, 20);
            }
        }
    }

    /**
     * Places the camera so the tile sits mid-view, keeping only the right and bottom edges inside
     * the map. With 14 tiles across and 12-pixel tiles, tile 20 gives left tile 13 and cameraX
     * 156.
     */
    private void centerCameraOn(int tileX, int tileY) {
        int leftTile = tileX - (tilesPerScreenX >> 1);
        int topTile = tileY - (tilesPerScreenY >> 1);
        cameraX = leftTile * tileWidth;
        cameraY = topTile * tileHeight;
        if (tileMap != null) {
            if (cameraX + Utils.screenWidth > tileMap.getWidth(TileMap.IN_PIXELS)) {
                cameraX = tileMap.getWidth(TileMap.IN_PIXELS) - Utils.screenWidth;
            }
            if (cameraY + Utils.screenHeight > tileMap.getHeight(TileMap.IN_PIXELS)) {
                cameraY = tileMap.getHeight(TileMap.IN_PIXELS) - Utils.screenHeight;
            }
        }
    }

    /**
     * Clears the whole screen with the origin reset.
     */
    private void clearScreen() {
        setOrigin(0, 0);
        setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
        fillBackground(0);
    }

    // Messages look like "#<id> <text>", several may be chained with further '#' entries.
    private void showMessage(String text) {
        // Takes the script only when nothing is pending; later calls keep reading pendingMessage.
        if (pendingMessage == null && text != null) {
            pendingMessage = text;
        }
        // Parses the next entry when none is showing. "#L7 Hi #EG " gives id L7 and text "Hi ",
        // leaving "#EG " pending; that entry then gives id EG with empty text and "-" pending.
        if (messageText == null) {
            int idStart = pendingMessage.indexOf("#");
            messageId = pendingMessage.substring(idStart + 1, pendingMessage.indexOf(" "));
            messageText = pendingMessage.substring(idStart + 4, pendingMessage.length());
            int nextMessage;
            if ((nextMessage = messageText.indexOf("#")) >= 0) {
                pendingMessage = messageText.substring(nextMessage, messageText.length());
                messageText = messageText.substring(0, nextMessage);
            } else {
                pendingMessage = "-";
                messageBoxMode = 0;
            }
            boolean finished = false;
            // Commands: PS pans the camera to the tile "x,y" in the text at 10 pixels per tick, PE
            // pans back to the player, and EG opens the retry prompt when the player is dead, the
            // ending screen otherwise.
            if (messageId.equals("PS")) {
                cameraTargetX = Integer.parseInt(messageText.substring(0, messageText.indexOf(","))) * tileWidth;
                cameraTargetY = Integer.parseInt(messageText.substring(messageText.indexOf(",") + 1)) * tileHeight;
                cameraSpeed = 10;
            } else if (messageId.equals("PE")) {
                cameraTargetX = playerX;
                cameraTargetY = playerY;
            } else if (messageId.equals("EG")) {
                if (playerHealth <= 0) {
                    state = 9;
                } else {
                    state = 10;
                }
            } else if (messageId.equals("QM")) {
                // QM ends the script at once, moves the player 20 pixels down and marks the script
                // used only when missingKeyItems is 0, so it opens again until the keys are found.
                finished = true;
                playerY += 20;
                if (missingKeyItems == 0) {
                    levelTexts[currentTextIndex] = "-" + levelTexts[currentTextIndex];
                }
            } else if (messageId.equals("KM")) {
                // KM ends the script and marks both it and the script whose index follows the
                // text's first character.
                levelTexts[currentTextIndex] = "-" + levelTexts[currentTextIndex];
                int otherText = Integer.parseInt(messageText.substring(1));
                levelTexts[otherText] = "-" + levelTexts[otherText];
                finished = true;
            } else if (messageId.startsWith("B")) {
                // Ids of three characters starting with B leave the text beginning with a space,
                // so the B and that character are dropped: "#BL3 Hi" shows Hi with id L3.
                messageId = messageId.substring(1);
                messageText = messageText.substring(1, messageText.length());
            } else if (messageId.equals("NS")) {
                // NS advances to the next stage, unlocking and saving it if new, and leaves the
                // scene.
                GameData.stage++;
                if (GameData.unlockedStage < GameData.stage) {
                    GameData.unlockedStage = GameData.stage;
                    GameData.save();
                }
                GameData.nextScreen = 1;
                changeScene(0);
            }
            if (finished) {
                pendingMessage = null;
                cameraSpeed = 2;
                state = 6;
                currentText = null;
                messageText = null;
                messageBoxMode = 0;
            }
        }
        messageImage = null;
        // The id's second character picks a portrait; ids starting with L put it on the left with
        // the text to its right, others on the right.
        if (messageId.charAt(1) == '1') {
            messageImage = getImage(3);
        } else if (messageId.charAt(1) == '2') {
            messageImage = getImage(6);
        } else if (messageId.charAt(1) == '3') {
            messageImage = getImage(2);
        } else if (messageId.charAt(1) == '4') {
            messageImage = getImage(0);
        } else if (messageId.charAt(1) == '5') {
            messageImage = getImage(1);
        } else if (messageId.charAt(1) == '6') {
            messageImage = getImage(5);
        } else if (messageId.charAt(1) == '7') {
            messageImage = getImage(4);
        }
        if (messageImage != null) {
            screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
            screenGraphics.setColor(3355443);
            screenGraphics.fillRect(0, dialogTop, Utils.screenWidth, dialogHeight);
            if (messageId.startsWith("L")) {
                drawImage(messageImage, 1, dialogTextY, (byte) 20);
                drawImage(getImage(8), Utils.screenWidth - 10, dialogHeight + dialogTop - 10, (byte) 20);
                setClip(portraitWidth + 2, dialogTextY, Utils.screenWidth - (portraitWidth + 2), dialogHeight);
                drawText(messageText, portraitWidth + 2, dialogTextY, 20);
                return;
            }
            drawImage(messageImage, Utils.screenWidth - 2, dialogTextY, (byte) 24);
            setClip(1, dialogTextY, Utils.screenWidth - (portraitWidth + 3), dialogHeight);
            drawImage(getImage(8), Utils.screenWidth - 74, dialogHeight + dialogTop - 10, (byte) 20);
            drawText(messageText, 1, dialogTextY, 20);
        }
    }

    /**
     * Puts a small explosion 30 pixels up and left of the point into the first free slot; with
     * every slot busy none is added. The -320 start makes the first frame last 420 ms.
     */
    private void spawnExplosion(int x, int y) {
        for (int i = 0; i < explosionTimer.length; i++) {
            if (explosionFrame[i] >= 4) {
                explosionTimer[i] = -320;
                explosionX[i] = x - 30;
                explosionY[i] = y - 30;
                explosionFrame[i] = 0;
                return;
            }
        }
    }

    /**
     * Works like spawnExplosion for big explosions: 20-pixel offset, first frame 130 ms.
     */
    private void spawnBigExplosion(int x, int y) {
        bigExplosionsActive = true;
        for (int i = 0; i < bigExplosionTimer.length; i++) {
            if (bigExplosionFrame[i] >= 4) {
                bigExplosionTimer[i] = -30;
                bigExplosionX[i] = x - 20;
                bigExplosionY[i] = y - 20;
                bigExplosionFrame[i] = 0;
                return;
            }
        }
    }

    /**
     * Clears the flag value 4 set by the constructor and enter.
     */
    public final void clearRedrawFlag() {
        updateFlags &= ~4;
    }

    /**
     * True when the centres are closer than the sum of the radii, compared squared; touching
     * circles do not count. Radii 116 and 10 overlap up to a distance of 125.
     */
    private static boolean circlesOverlap(int x, int y, int radius, int otherX, int otherY, int otherRadius) {
        if ((x - otherX) * (x - otherX) + (y - otherY) * (y - otherY) < (radius + otherRadius) * (radius + otherRadius)) {
            return true;
        }
        return false;
    }

    /**
     * Value from min to max inclusive: for (-1, 1) the remainder is 0 to 2, giving -1 to 1.
     */
    private int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - (min - 1)) + min;
    }

    // Returns one of eight directions: 0 up, 1 up-right, 3 right, 4 down-right, 5 down, 6 down-left, 7 left, 8 up-left.
    private static byte getDirection(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int distanceX = Math.abs(dx);
        int distanceY = Math.abs(dy);
        int halfX = distanceX >> 1;
        int halfY = distanceY >> 1;
        // Within each quadrant the straight direction wins when one axis exceeds the other by more
        // than half the smaller, else the diagonal. (10, -30) gives 0; (20, -30) gives 1, as 10 is
        // not above 10. The same point gives 5.
        if (dx >= 0 && dy < 0) {
            if (distanceX < distanceY && distanceY - distanceX > halfX) {
                return 0;
            }
            if (distanceX > distanceY && distanceX - distanceY > halfY) {
                return 3;
            }
            return 1;
        }
        if (dx >= 0 && dy > 0) {
            if (distanceX < distanceY && distanceY - distanceX > halfX) {
                return 5;
            }
            if (distanceX > distanceY && distanceX - distanceY > halfY) {
                return 3;
            }
            return 4;
        }
        if (dx < 0 && dy >= 0) {
            if (distanceX < distanceY && distanceY - distanceX > halfX) {
                return 5;
            }
            if (distanceX > distanceY && distanceX - distanceY > halfY) {
                return 7;
            }
            return 6;
        }
        if (dx < 0 && dy < 0) {
            if (distanceX < distanceY && distanceY - distanceX > halfX) {
                return 0;
            }
            if (distanceX > distanceY && distanceX - distanceY > halfY) {
                return 7;
            }
            return 8;
        }
        return 5;
    }

    /**
     * Draws digits from image strip 66 with 4-pixel cells at 5-pixel spacing; "42" draws cell 4 at
     * posX and cell 2 at posX + 5. A non-digit repeats the previous digit, or 0 at the start.
     */
    private void drawNumber(String number, int posX, int posY) {
        int digit = 0;
        for (int i = 0; i < number.length(); i++) {
            switch (number.charAt(i)) {
                case '0':
                    digit = 0;
                    break;
                case '1':
                    digit = 1;
                    break;
                case '2':
                    digit = 2;
                    break;
                case '3':
                    digit = 3;
                    break;
                case '4':
                    digit = 4;
                    break;
                case '5':
                    digit = 5;
                    break;
                case '6':
                    digit = 6;
                    break;
                case '7':
                    digit = 7;
                    break;
                case '8':
                    digit = 8;
                    break;
                case '9':
                    digit = 9;
                    break;
                default:
                    break;
            }
            screenGraphics.setClip(posX + i * 5, posY, 4, 7);
            screenGraphics.drawImage(getImage(66), posX - digit * 4 + i * 5, posY, 20);
        }
    }

    /**
     * Strict bounds, so a point on the edge counts as outside.
     */
    private static boolean isInRect(int x, int y, int rectX, int rectY, int width, int height) {
        if (x > rectX && x < rectX + width && y > rectY && y < rectY + height) {
            return true;
        }
        return false;
    }

    /**
     * Squared pixel distance from the sprite's foot point to the player, only used for comparing.
     */
    private int distanceSquaredToPlayer(Sprite sprite) {
        return (sprite.x - playerX) * (sprite.x - playerX) + (sprite.y - playerY) * (sprite.y - playerY);
    }

    // A* search over the tile grid from the sprite to the player; the path is handed to the sprite.
    private void findPath(int fromX, int fromY, int toX, int toY, int spriteIndex) {
        sprites[spriteIndex].clearPath();
        int lastNode = 0;
        int mapWidth = tileMap.getWidth(TileMap.IN_TILES);
        int mapHeight = tileMap.getHeight(TileMap.IN_TILES);
        int startX = fromX / tileWidth;
        int startY = fromY / tileHeight;
        int endX = toX / tileWidth;
        int endY = toY / tileHeight;
        // openHeap and nodeState are new on every call; node 0 is the start tile, and nodeState
        // marks 10 for closed tiles and -1 for open ones.
        openHeap = new int[mapWidth * mapHeight];
        nodeState = new int[mapWidth + 1][mapHeight + 1];
        int openCount = 1;
        openHeap[0] = 0;
        nodeX[0] = startX;
        nodeY[0] = startY;
        int result;
        while (true) {
            // The entry at index 0 is taken as the next node and the rest shifted down one place.
            int currentX = nodeX[openHeap[0]];
            int currentY = nodeY[openHeap[0]];
            nodeState[currentX][currentY] = 10;
            System.arraycopy(openHeap, 1, openHeap, 0, openCount);
            openCount--;
            // Every neighbour of the eight inside the map that is neither closed nor solid is
            // examined; straight steps cost 10, diagonal 14, and the estimate is 10 per tile of x
            // and y distance to the goal.
            for (int neighbourX = currentX - 1; neighbourX <= currentX + 1; neighbourX++) {
                for (int neighbourY = currentY - 1; neighbourY <= currentY + 1; neighbourY++) {
                    if (neighbourY >= 0 && neighbourY < mapHeight && neighbourX >= 0 && neighbourX < mapWidth
                            && nodeState[neighbourX][neighbourY] != 10
                            && !TileMap.hasAttribute(tileMap.tileAttributes[tileMap.getTileAt(neighbourX, neighbourY)], solidTileType)) {
                        // A new tile gets a fresh node id, its costs and its parent, and moves
                        // towards the front of the heap.
                        if (nodeState[neighbourX][neighbourY] != -1) {
                            lastNode++;
                            int heapIndex = openCount + 1;
                            openHeap[heapIndex] = lastNode;
                            nodeX[lastNode] = neighbourX;
                            nodeY[lastNode] = neighbourY;
                            int stepCost = Math.abs(neighbourX - currentX) == 1 && Math.abs(neighbourY - currentY) == 1 ? 14 : 10;
                            pathCost[neighbourX][neighbourY] = pathCost[currentX][currentY] + stepCost;
                            heuristicCost[openHeap[heapIndex]] = 10 * (Math.abs(neighbourX - endX) + Math.abs(neighbourY - endY));
                            totalCost[openHeap[heapIndex]] = pathCost[neighbourX][neighbourY] + heuristicCost[openHeap[heapIndex]];
                            parentX[neighbourX][neighbourY] = currentX;
                            parentY[neighbourX][neighbourY] = currentY;
                            for (; heapIndex >= 1 && totalCost[openHeap[heapIndex]] <= totalCost[openHeap[heapIndex >> 1]]; heapIndex >>= 1) {
                                int swap = openHeap[heapIndex >> 1];
                                openHeap[heapIndex >> 1] = openHeap[heapIndex];
                                openHeap[heapIndex] = swap;
                            }
                            openCount++;
                            nodeState[neighbourX][neighbourY] = -1;
                        } else {
                            // An open tile reached more cheaply gets the new parent and cost, and
                            // its entry moves up.
                            int stepCost = Math.abs(neighbourX - currentX) == 1 && Math.abs(neighbourY - currentY) == 1 ? 14 : 10;
                            int newCost;
                            if ((newCost = pathCost[currentX][currentY] + stepCost) < pathCost[neighbourX][neighbourY]) {
                                parentX[neighbourX][neighbourY] = currentX;
                                parentY[neighbourX][neighbourY] = currentY;
                                pathCost[neighbourX][neighbourY] = newCost;
                                for (int h = 1; h <= openCount; h++) {
                                    if (nodeX[openHeap[h]] == neighbourX && nodeY[openHeap[h]] == neighbourY) {
                                        totalCost[openHeap[h]] = pathCost[neighbourX][neighbourY] + heuristicCost[openHeap[h]];
                                        int k = h;
                                        while (k != 1 && totalCost[openHeap[k]] < totalCost[openHeap[k >> 1]]) {
                                            int swap = openHeap[k >> 1];
                                            openHeap[k >> 1] = openHeap[k];
                                            openHeap[k] = swap;
                                            k >>= 1;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The search ends with 2 when nothing is open, or with 1 as soon as the goal tile is
            // opened, before it is expanded.
            if (openCount <= 0) {
                result = 2;
                break;
            }
            if (nodeState[endX][endY] == -1) {
                result = 1;
                break;
            }
        }
        // Walks the parents back to count the steps, then fills pathPoints from the end backwards
        // with tile centres, leaving out the start tile. With 12-pixel tiles, tile (3, 4) becomes
        // (42, 54).
        if (result == 1) {
            int x = endX;
            int y = endY;
            int steps = 0;
            do {
                int previousX = parentX[x][y];
                y = parentY[x][y];
                x = previousX;
                steps++;
            } while (x != startX || y != startY);
            pathPoints = new int[steps << 1];
            int pointX = endX;
            int pointY = endY;
            int index = steps * 2;
            int halfTileWidth = tileWidth >> 1;
            int halfTileHeight = tileHeight >> 1;
            int previousX;
            do {
                index -= 2;
                pathPoints[index] = pointX * tileWidth + halfTileWidth;
                pathPoints[index + 1] = pointY * tileHeight + halfTileHeight;
                previousX = parentX[pointX][pointY];
                pointY = parentY[pointX][pointY];
                pointX = previousX;
            } while (previousX != startX || pointY != startY);
            sprites[spriteIndex].setPath(pathPoints);
        }
    }

    /**
     * Pausing stops the frame timer.
     */
    public final synchronized void onPause() {
        pauseTimer();
    }

    /**
     * Returning from a pause during play opens the menu and stops the music.
     */
    public final synchronized void onResume() {
        if (state == 6) {
            state = 1;
        }
        stopAudio();
    }

    /**
     * Starts a track only when it differs from the one playing, and only with music on, except the
     * mission clear track, which plays regardless.
     */
    private void playTrack(int track, int delay, int loops) {
        if ((GameData.musicMode == 1 || track == trackClear) && playingTrack != track) {
            playingTrack = track;
            Utils.playMusic(trackNames[track], loops);
        }
    }

    /**
     * Resetting playingTrack lets the next playTrack call start music again.
     */
    private void stopAudio() {
        Utils.stopMusic();
        playingTrack = -1;
    }
}
