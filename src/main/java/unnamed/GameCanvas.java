/*
 * Drives the game's menu screens as a table-driven state machine on top of BaseCanvas. The
 * constructor registers each state id with two link lists, loads text styles, images and language
 * names, and then switches to the splash state. onEnter resets the fields a state reads whenever
 * it becomes active. updateState reads keys and timers, and either changes those fields and calls
 * refresh or moves on with goToState or pushState. renderState draws the current state from the
 * same fields. Choices made here (difficulty, language, music mode and the selected stage) are
 * written to static fields on GameData.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas {

	// level select state
	public static final byte STATE_MAIN_MENU = 2;
	public static final byte STATE_LEVEL_SELECT = 4;
	public static final byte STATE_LOADING = 3;
	public static final byte STATE_CARDS = 9;

	// menu in game
	public static final byte STATE_DIFFICULTY_MENU = 6;
	public static final byte STATE_LANGUAGE_MENU = 7;
	public static final byte STATE_CREDITS = 5;

	/**
	 * State ids 0 to 12 are also row indexes into stateLinks, because the constructor registers
	 * state i with stateLinks[i]. Ids 13 to 19 have no row there and are only named in stateName.
	 */
	public static final byte STATE_ERROR = 0;
	public static final byte STATE_GAMEROOM_MENU = 12;
	public static final byte STATE_M7_LEADERBOARDS = 13;
	public static final byte STATE_M7_LEADERBOARDS_NEW = 14;
	public static final byte STATE_M7_GAMES_RATINGS = 15;
	public static final byte STATE_M7_GAMES_RECOMMENDATION = 16;
	public static final byte STATE_M7_ENTER_NAME = 17;
	public static final byte STATE_M7_ENTER_MSISDN = 18;
	public static final byte STATE_M7_MESSAGE = 19;
	private static final byte STATE_VALIDATE_GAME_ROOM = 11;
	private static final byte STATE_ABOUT = 10;
	private static final byte STATE_TEXT_SCROLL = 8;

	/**
	 * Returns a readable label for the splash, main menu, exit and game-room related ids, plus
	 * ENTRY. Any other id, including most of the menu states declared above, falls back to its
	 * decimal text via String.valueOf.
	 */
	public final String stateName(byte id) {
		switch (id) {
		case ENTRY:
			return "entry";
		case -124:
			return "exit";
		case 1:
			return "splash";
		case STATE_MAIN_MENU:
			return "main menu";
		case STATE_VALIDATE_GAME_ROOM:
			return "Validate Game Room";
		case STATE_GAMEROOM_MENU:
			return "Game Room Menu";
		case STATE_M7_LEADERBOARDS:
			return "M7 LeaderBoard Menu";
		case STATE_M7_LEADERBOARDS_NEW:
			return "M7 LeaderBoard Results";
		case STATE_M7_GAMES_RATINGS:
			return "M7 Games Ratings";
		case STATE_M7_GAMES_RECOMMENDATION:
			return "M7 Games Recommendation";
		case STATE_M7_ENTER_NAME:
			return "M7 Enter Name";
		case STATE_M7_ENTER_MSISDN:
			return "M7 Enter MSISDN";
		case STATE_M7_MESSAGE:
			return "M7 Message";
		default:
			return String.valueOf(id);
		}
	}

	// ////////////////////////////////////////
	// PROPERTIES
	// ////////////////////////////////////////

	// state links; 1 is the splash, ENTRY the entry and -124 the exit state
	private final byte[][][] stateLinks = {
			{ { ENTRY, STATE_MAIN_MENU, STATE_CREDITS, STATE_LOADING },
					{ -124, STATE_CREDITS, STATE_MAIN_MENU } },
			{ { STATE_CREDITS, ENTRY },
					{ -124, STATE_CREDITS, STATE_LANGUAGE_MENU, STATE_MAIN_MENU,
							STATE_LOADING, STATE_ERROR } },
			{ { STATE_LOADING, 1, STATE_ABOUT, STATE_GAMEROOM_MENU,
					STATE_VALIDATE_GAME_ROOM, STATE_TEXT_SCROLL, STATE_CARDS,
					STATE_DIFFICULTY_MENU, STATE_LEVEL_SELECT, STATE_LANGUAGE_MENU,
					STATE_ERROR },
					{ -124, STATE_DIFFICULTY_MENU, STATE_ABOUT, STATE_GAMEROOM_MENU,
							STATE_LOADING, STATE_ERROR, STATE_TEXT_SCROLL,
							STATE_CARDS, STATE_VALIDATE_GAME_ROOM,
							STATE_LEVEL_SELECT } },
			{ { ENTRY, STATE_CREDITS, 1, -124, STATE_MAIN_MENU,
					STATE_LEVEL_SELECT, STATE_ERROR },
					{ ENTRY, 1, STATE_CREDITS, -124, STATE_MAIN_MENU,
							STATE_LEVEL_SELECT, STATE_ERROR } },
			{ { STATE_MAIN_MENU, STATE_CREDITS, STATE_LOADING },
					{ STATE_LOADING, STATE_CREDITS, STATE_MAIN_MENU,
							STATE_ERROR } },
			{ { STATE_LOADING, STATE_GAMEROOM_MENU },
					{ STATE_LOADING, STATE_MAIN_MENU, STATE_GAMEROOM_MENU,
							STATE_LEVEL_SELECT } },
			{ { STATE_LOADING, STATE_MAIN_MENU },
					{ STATE_LOADING, STATE_MAIN_MENU } },
			{ { ENTRY, 1, STATE_LOADING, STATE_MAIN_MENU },
					{ STATE_LOADING, STATE_MAIN_MENU } },
			{ { STATE_LOADING, STATE_MAIN_MENU },
					{ STATE_LOADING, STATE_MAIN_MENU } },
			{ { STATE_LOADING, STATE_MAIN_MENU },
					{ STATE_LOADING, STATE_MAIN_MENU } },
			{ { STATE_LOADING, STATE_MAIN_MENU },
					{ STATE_LOADING, STATE_MAIN_MENU } },
			{ { STATE_LOADING, STATE_MAIN_MENU },
					{ STATE_LOADING, STATE_MAIN_MENU } },
			{ { STATE_LOADING, STATE_MAIN_MENU, STATE_CREDITS },
					{ STATE_LOADING, STATE_MAIN_MENU, STATE_CREDITS } } };

	/**
	 * These two styles differ only in colour. The constructor registers them under the tags "o"
	 * and "b", and the render code prefixes highlighted strings with "<o>".
	 */
	private Integer orangeText = Utils.createTextStyle(8, 0, 0xFFCC00);
	private Integer blueText = Utils.createTextStyle(8, 0, 0x3399FF);

	/**
	 * Shown both in the error state's soft-key title and in its message.
	 */
	private int errorCode = 0;

	/**
	 * Time accumulated from getDeltaTime by the timed states: the splash compares it with 1500,
	 * credits with 2000 and loading with 300. onEnter zeroes it for the error, loading,
	 * level-select and credits states, but not for the splash.
	 */
	private int tickCounter = 0;

	/**
	 * Index of the highlighted entry, shared by every menu state. Its range depends on the state:
	 * 0..itemCount-1 in the main menu, 0..2 in the difficulty menu, 0..4 in the language menu, and
	 * 0..count-1 in level select.
	 */
	private int cursor = 0;

	// state loading
	private int loadingStep = 0;

	// after splash screen "press any key"
	private int waitCount = 0;

	/**
	 * Stays null if /logo.png cannot be loaded, because the constructor swallows the exception.
	 */
	public Image logoImage;

	/**
	 * Game-room selection, toggled between 0 and 1. Choosing 0 opens credits and resets the game;
	 * choosing 1 returns to the main menu.
	 */
	private int subChoice = 0;

	/**
	 * Set by renderState in the cards state once scroll reaches totalLines + 1. After that, key
	 * 335544320 wraps scroll back to 0 instead of advancing it.
	 */
	private boolean solved;

	/**
	 * One entry per level, and the level number is the index plus one. Entries that start with "."
	 * cannot be chosen in level select.
	 */
	public String[] menuItems = { " 1", " 2", " 3", "SPIDER QUEEN", " 5", " 6", " 7",
			" 8", "SAND KING"

	};

	/**
	 * Indexes into GameData.texts for the three difficulty entries; the 0..2 cursor wrap in
	 * updateState matches this length.
	 */
	public int[] menuTextIds = { 71, 72, 73 };

	/**
	 * Text indexes for the main-menu label, looked up by cursor. The entry at index 1 is not used
	 * for drawing, because cursor 1 shows text 86 or 87 depending on musicMode.
	 */
	public int[] optionTextIds = { 67, 87, 70, 76, 89, 75, 79 };

	/**
	 * Filled from the first five UTF strings of all.txt by the constructor; the entries stay null
	 * if that read fails.
	 */
	public String[] languageNames = new String[5];

	/**
	 * Line offset for the text-scroll and cards screens; each unit shifts the text up by
	 * Utils.LINE_HEIGHT pixels.
	 */
	private int scroll;

	/**
	 * Number of main-menu positions the cursor wraps over; the constructor sets it to 6.
	 */
	private int itemCount;

	/**
	 * Holds the value drawText returned in the last render of the text-scroll or cards screen.
	 * updateState reads it to decide whether scrolling down is allowed.
	 */
	private int textHeight;

	/**
	 * Name of the track last started. It is compared before each Utils.playMusic call so the
	 * opening track is not restarted while it is already recorded as playing. It is cleared when
	 * music is switched off or by clearMusic.
	 */
	public String musicName = "";

	/**
	 * Bit flags that are ORed into the mask argument of drawSoftKeys; each flag enables one
	 * soft-key label or the title bar.
	 */
	private int okMask = 0x01;
	private int cancelMask = 0x02;
	private int selectMask = 0x08;
	private int nextMask = 0x10;
	private int prevMask = 0x20;
	private int extraMask = 0x40;

	/**
	 * States are registered from the table before the goToState call at the end. Record data is
	 * also shared with GameData before that call.
	 */
	public GameCanvas() {
		super("");

		String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
				"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
				"X", "Y", "Z", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };

		setLayerCount(4);

		// setup the state-links for this game
		for (byte i = 0; i < stateLinks.length; i++) {
			// The position of a row in stateLinks becomes the state id, and its two inner arrays
			// are passed to addState in order.
			addState(i, stateLinks[i][0], stateLinks[i][1]);
		}

		// Applies the stored music mode. Any value other than 0 or 1 leaves the sound setting
		// untouched.
		switch (GameData.musicMode) {
		case 0:
			Utils.setSoundEnabled(false);
			break;
		case 1:
			Utils.setSoundEnabled(true);
			break;
		}

		musicName = "";

		// Text drawn without a tag uses the blue style.
		defaultStyle = blueText;

		registerStyle("o", orangeText);
		registerStyle("b", blueText);
		nameStyle(orangeText, "text_orange");
		nameStyle(blueText, "text_blue");

		try {
			logoImage = Image.createImage("/logo.png");
		} catch (Exception e) {
		}

		loadImages(new Resources().imageSets[0], "img", 90, 83145);

		itemCount = 6;

		// Load texts
		try {
			// all.txt begins with five language names as modified-UTF strings, followed by the
			// per-language text tables that loadTextTable skips to.
			DataInputStream in = new DataInputStream(getClass()
					.getResourceAsStream("all.txt"));
			for (int i = 0; i < 5; i++) {
				languageNames[i] = in.readUTF();
			}
			in.close();
		} catch (Throwable t) {
			System.out.println("loading text " + t);
		}

		// share the RMS data
		if (GameData.records == null) {
			// The first canvas publishes its record data through GameData.records, and later
			// instances reuse that object in place of their own.
			GameData.records = recordData;
		} else {
			recordData = GameData.records;
		}

		// Starts on the splash state, id 1.
		goToState((byte) 1);

		try {
			// Checks whether the wireless messaging class is present; a ClassNotFoundException is
			// only printed.
			Class.forName("javax.wireless.messaging.Message");
		} catch (ClassNotFoundException err) {
			err.printStackTrace();
		}
	}

	/**
	 * Invoked when this canvas is entered.
	 */
	public final void enter(Event event) {
		// Once the base class has handled the event, input is reset and the saved records are read
		// again.
		super.enter(event);

		// reset input
		resetInput();

		loadRecords();
	}

	/**
	 * Invoked by the logic when navigating away from the current state.
	 * 
	 * @return true
	 */
	public final boolean onLeave() {
		pendingState = 0;

		switch (getState()) {
		case 1:
			// reset input
			resetInput();
			break;
		}

		if (currentState == ENTRY) {
			setState(10);
		}
		// The old state's resources are released and garbage collection is requested before the
		// next state loads its own.
		releaseResources();

		System.gc(); // GARBAGE COLLECTOR

		return true;
	}

	public final boolean onEnter() {
		setSoundState(4);

		// Each branch resets the fields that its state's updateState and renderState read, then
		// requests a redraw of layer 0.
		switch (super.state) {
		case STATE_ERROR:
		case STATE_LOADING:
		case STATE_LEVEL_SELECT:
			// The error, loading and level-select states share one reset: progress, cursor and
			// timer all return to 0. As a result, level select always opens on the first level.
			loadingStep = 0;
			cursor = 0;
			tickCounter = 0;
			refresh((byte) 0);
			break;
		case 1:
			refresh((byte) 0);
			loadRecords();
			break;
		case STATE_MAIN_MENU:
			if (!musicName.equals("opening")) {
				Utils.playMusic("opening", -1);
				musicName = "opening";
			}

			// Once this flag is set, the splash state skips its timer and forwards straight to the
			// main menu.
			GameData.menuShown = true;
			cursor = 0;
			refresh((byte) 0);
			break;
		case STATE_CREDITS:

			tickCounter = 0;
			waitCount = 0;
			refresh((byte) 0);
			break;
		case STATE_DIFFICULTY_MENU:

			// The cursor starts on the stored setting, so confirming without moving keeps the
			// current value.
			cursor = GameData.difficulty;
			refresh((byte) 0);
			break;
		case STATE_LANGUAGE_MENU:

			cursor = GameData.language;
			refresh((byte) 0);
			break;
		case STATE_TEXT_SCROLL:

			scroll = 0;
			refresh((byte) 0);

			break;
		case STATE_CARDS:

			scroll = 0;
			solved = false;
			refresh((byte) 0);
			break;
		case STATE_ABOUT:
			refresh((byte) 0);
			break;
		case STATE_VALIDATE_GAME_ROOM:
			refresh((byte) 0);
			break;
		case STATE_GAMEROOM_MENU:
			// Option 1, which returns to the main menu without resetting the game, is preselected.
			subChoice = 1;
			refresh((byte) 0);
			break;
		default:
		}

		return true;
	}

	/**
	 * Game logic for each of the states.
	 */
	public final void updateState() {

		switch (getState()) {

		// ///////////////////////////////////////////
		// Error
		// ///////////////////////////////////////////
		case STATE_ERROR:
			// In the error state, only key 704659472 is handled, and it returns to the main menu.
			if (isKeyPressed(704659472)) {
				goToState(STATE_MAIN_MENU);
			}
			break;

		// ///////////////////////////////////////////
		// Main Menu
		// ///////////////////////////////////////////
		case STATE_MAIN_MENU:

			if (isKeyPressed(704659472)) {

				// Cursor positions map to main-menu actions. Position 1 toggles music in place
				// instead of changing state, so it only redraws.
				switch (cursor) {
				case 0:
					goToState(STATE_LEVEL_SELECT);
					break;
				case 1:
					// MUSIC
					GameData.musicMode++;
					if (GameData.musicMode > 1) {
						GameData.musicMode = 0;
					}

					switch (GameData.musicMode) {
					case 0:
						Utils.setSoundEnabled(false);
						Utils.stopMusic();
						musicName = "";
						break;
					case 1:
						Utils.setSoundEnabled(true);

						if (!musicName.equals("opening")) {
							Utils.playMusic("opening", -1);
							musicName = "opening";
						}
						break;
					}

					refresh((byte) 0);

					break;
				case 2:
					goToState(STATE_DIFFICULTY_MENU);
					break;
				case 3:
					goToState(STATE_TEXT_SCROLL);
					break;
				case 4:
					goToState(STATE_CARDS);
					break;
				case 5:
					goToState(STATE_ABOUT);
					break;

				case 6:
					// Go to Game Room
					try {
						goToState(STATE_VALIDATE_GAME_ROOM);

					} catch (Exception error) {
						goToState(STATE_VALIDATE_GAME_ROOM);
						System.out.println("Game.midlet.platformRequest Error: "
								+ error);
					}
					break;

				}

			}

			// Keys 4 and 8 move the cursor with wraparound. With itemCount 6, key 4 from cursor 0
			// gives 5, and key 8 from cursor 5 gives 0.
			if (isKeyPressed(4)) {
				if (--cursor < 0) {
					cursor = itemCount - 1;

				}

				refresh((byte) 0);
			}

			if (isKeyPressed(8)) {
				if (++cursor > itemCount - 1) {
					cursor = 0;
				}

				refresh((byte) 0);
			}

			if (isKeyPressed(335544320)) {
				goToState(STATE_GAMEROOM_MENU);
			}

			break;

		// ///////////////////////////////////////////
		// Splash Screen
		// ///////////////////////////////////////////
		case 1:

			// If the menu has not been shown yet, a positive stage requests loading and increments
			// stage. There is no early exit from that branch, so the timer and key checks below
			// still run in the same tick.
			if (!GameData.menuShown) {
				if (GameData.stage > 0) {
					// Close this state
					goToState(STATE_LOADING);
					GameData.stage++;
				}

				// wait some ticks
				if (tickCounter < 1500) {
					// count the ellapsed ticks
					tickCounter += getDeltaTime();
				} else {
					// jump to next state
					waitCount++;

					// The first time 1500 is reached, the timer is rewound and the screen redrawn;
					// the second time, the language menu opens. With a delta of 100, frames 1 to
					// 15 count up to 1500, frame 16 rewinds, and frame 32 switches state.
					if (waitCount > 1) {
						goToState(STATE_LANGUAGE_MENU);
					} else {
						tickCounter -= 1500;
						refresh((byte) 0);
					}
				}

				// Key 335544320 sets nextScreen to 2 and pushes state 0. Key 704659472 skips the
				// remaining wait and opens the language menu.
				if (isKeyPressed(335544320)) {
					GameData.nextScreen = 2;
					pushState(0);
				}

				if (isKeyPressed(704659472)) {
					goToState(STATE_LANGUAGE_MENU);
				}

			} else {
				// go to the menu
				goToState(STATE_MAIN_MENU);
			}
			break;

		// ///////////////////////////////////////////
		// loading
		// ///////////////////////////////////////////
		case STATE_LOADING:

			tickCounter += getDeltaTime();
			if (tickCounter > 300) {
				loadingStep++;
				// loadingStep runs from 0 to 16 and then wraps. The bar in renderState is
				// loadingStep * 5 pixels wide, so it grows to the full 80 pixels and then restarts
				// from empty.
				if (loadingStep > 16) {
					loadingStep = 0;
				}

				tickCounter -= 300;
				refresh((byte) 0);
				break;
			}

			break;
		// ///////////////////////////////////////////
		// Level Select
		// ///////////////////////////////////////////
		case STATE_LEVEL_SELECT:

			// go to menu
			if (isKeyPressed(268435456)) {
				goToState(STATE_MAIN_MENU);
			}

			// Only unlocked stages are reachable unless showAll is set, in which case every
			// menuItems entry can be chosen. With 3 unlocked stages, key 4 from cursor 0 wraps to
			// 2.
			int count = GameData.unlockedStage;
			if (GameData.showAll) {
				count = menuItems.length;
			}

			// Choose level with joystick
			if (isKeyPressed(4)) {
				if (--cursor < 0) {
					cursor = count - 1;
				}

				refresh((byte) 0);

			}

			if (isKeyPressed(8)) {
				if (++cursor > count - 1) {
					cursor = 0;
				}
				refresh((byte) 0);
			}

			// selecting a level with the fire key
			if (isKeyPressed(704659472)
					&& !menuItems[cursor].startsWith(".")) {
				// Music is stopped first. The one-based level number is then stored (cursor 2
				// selects stage 3), nextScreen is set to 1 and state 0 is pushed.
				Utils.stopMusic();
				GameData.stage = cursor + 1; // sets the selected level
				GameData.nextScreen = 1;
				pushState(0);
			}

			break;

		// ///////////////////////////////////////////
		// Credits
		// ///////////////////////////////////////////
		case STATE_CREDITS:
			// after 2000ms twice, leave the state
			if (tickCounter < 2000) {
				tickCounter += getDeltaTime();
			} else {
				waitCount++;

				// Uses the same two-pass timer as the splash, at 2000 per pass. After the second
				// pass it sets nextScreen to 2 and pushes state 0 instead of calling goToState.
				if (waitCount > 1) {
					GameData.nextScreen = 2;
					pushState(0);
				} else {
					tickCounter -= 2000;
					refresh((byte) 0);
				}
			}

			break;
		case STATE_DIFFICULTY_MENU:

			// The difficulty is stored only on confirm. Key 335544320 leaves without storing, and
			// the next onEnter reloads the cursor from GameData.difficulty.
			if (isKeyPressed(704659472)) {
				GameData.difficulty = cursor;
				goToState(STATE_MAIN_MENU);
			}

			// Keys 1 and 2 wrap the cursor within 0..2, one position for each entry in
			// menuTextIds.
			if (isKeyPressed(1)) {

				if (--cursor < 0) {
					cursor = 2;
				}

				refresh((byte) 0);
			}

			if (isKeyPressed(2)) {

				if (++cursor > 2) {
					cursor = 0;
				}

				refresh((byte) 0);
			}

			if (isKeyPressed(335544320)) {
				goToState(STATE_MAIN_MENU);
			}

			break;

		case STATE_LANGUAGE_MENU:

			if (isKeyPressed(704659472)) {
				// The new language's text table is loaded before the main menu is entered, so the
				// next render already reads the new strings.
				GameData.language = cursor;
				loadTextTable();
				goToState(STATE_MAIN_MENU);
			}

			if (isKeyPressed(1)) {

				// Wraps within 0..4, one position for each entry in languageNames.
				if (--cursor < 0) {
					cursor = 4;
				}

				refresh((byte) 0);
			}

			if (isKeyPressed(2)) {

				if (++cursor > 4) {
					cursor = 0;
				}

				refresh((byte) 0);
				break;
			}
			break;
		case STATE_TEXT_SCROLL:
			if (isKeyPressed(704659472)) {

				goToState(STATE_MAIN_MENU);
			}

			if (isKeyPressed(335544320)) {
				// Key 335544320 advances while the last render reported a nonzero textHeight. Once
				// the last render reported 0, it jumps back to the top.
				if (textHeight == 0) {
					scroll = 0;
				} else {
					scroll++;
				}
				refresh((byte) 0);
			}

			if (isKeyPressed(1)) {

				// Key 1 never takes scroll below 0, and key 2 advances only while textHeight is
				// positive.
				if (scroll > 0) {
					scroll--;
				}

				refresh((byte) 0);
			}

			if (isKeyPressed(2)) {

				if (textHeight > 0) {
					scroll++;
				}
				refresh((byte) 0);
				break;
			}
			break;
		case STATE_CARDS:
			if (isKeyPressed(704659472)) {

				goToState(STATE_MAIN_MENU);
			}

			if (isKeyPressed(335544320)) {

				// Key 335544320 advances one line until render marks the cards solved; the same
				// key then restarts from the top and clears the flag.
				if (!solved) {
					scroll++;
				} else {
					scroll = 0;
					solved = false;
				}
				refresh((byte) 0);
			}

			if (isKeyPressed(1)) {

				if (scroll > 0) {
					scroll--;
				}

				refresh((byte) 0);
			}

			if (isKeyPressed(2)) {

				if (!solved) {
					scroll++;
				}
				refresh((byte) 0);
				break;
			}
			break;
		case STATE_ABOUT:
			if (isKeyPressed(335544320)) {
				goToState(STATE_MAIN_MENU);
				break;
			}
			break;
		case STATE_VALIDATE_GAME_ROOM:

			if (isKeyPressed(335544320)) {
				goToState(STATE_MAIN_MENU);
				break;
			}
			break;
		case STATE_GAMEROOM_MENU:

			if (isKeyPressed(704659472)) {
				// Choice 0 opens credits and then calls GameData.resetGame; choice 1 returns to
				// the main menu.
				if (subChoice == 0) {
					goToState(STATE_CREDITS);

					GameData.resetGame();
				} else {
					goToState(STATE_MAIN_MENU);
				}
			}

			if (isKeyPressed(1)
					|| isKeyPressed(2)) {
				// With only two options, either direction key toggles between them.
				subChoice = subChoice == 1 ? 0 : 1;

				refresh((byte) 0);
			}

			if (isKeyPressed(335544320)) {
				goToState(STATE_MAIN_MENU);
			}

			break;
		default:
			pushState(-190);
			break;
		}
	}

	/**
	 * Reads the 92 strings of the selected language from all.txt. It first skips the five language
	 * names plus 92 strings for each earlier language: language 2 skips 5 + 2 * 92 = 189 strings.
	 * On a read error, the freshly allocated table keeps the strings read so far, and the rest
	 * stay null.
	 */
	private void loadTextTable() {
		GameData.texts = new String[92];

		int offset = 5 + GameData.language * GameData.texts.length;

		try {
			DataInputStream in = new DataInputStream(getClass()
					.getResourceAsStream("all.txt"));
			for (int i = 0; i < offset; i++) {
				in.readUTF();
			}

			for (int i = 0; i < GameData.texts.length; i++) {
				GameData.texts[i] = in.readUTF();
			}
			in.close();
		} catch (Throwable t) {
			System.out.println("loading text " + t);
		}
	}

	public final void onPause() {
		setMusicState(-5);
	}

	/**
	 * Rendering for each of the states.
	 */
	public final void renderState(byte stateId, byte layer) {
		// Most branches reset the origin and clip to the full screen and clear the background
		// first, so drawing does not depend on settings left by earlier frames. Only the main menu
		// checks layer and draws on layer 0 alone; every other state draws the same content for
		// any layer.
		switch (stateId) {
		case STATE_ERROR:
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			fillBackground(0);
			drawSoftKeys(okMask, "Error:" + errorCode);

			drawText("Sorry an error has occured\n Please try again" + "\n"
					+ "Error Code:" + errorCode, 0, 0, 20);

			break;
		case 1:
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			fillBackground(0);

			drawImage(logoImage, Utils.centerX, Utils.centerY, (byte) 3);
			break;

		// ///////////////////////////////////////////
		// Main Menu
		// ///////////////////////////////////////////
		case STATE_MAIN_MENU:
			switch (layer) {
			case 0:
				setOrigin(0, 0);
				setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
				fillBackground(0);

				drawImage(getImage(73), Utils.centerX, 15, (byte) 17);

				screenGraphics.setClip(0, 0, Utils.screenWidth,
						Utils.screenHeight);

				drawImage(getImage(72), Utils.centerX, Utils.centerY + 18, (byte) 17);

				// Cursor 1 shows the music state, text 86 or 87. Other positions show their
				// optionTextIds label between the arrow images 77 and 78.
				if (cursor == 1) {
					switch (GameData.musicMode) {
					case 0:
						drawText("<o>" + GameData.texts[86], Utils.centerX, Utils.centerY + 20, 17);
						break;
					case 1:
						drawText("<o>" + GameData.texts[87], Utils.centerX, Utils.centerY + 20, 17);
						break;
					}
				} else {
					drawText("<o>" + GameData.texts[optionTextIds[cursor]], Utils.centerX, Utils.centerY + 20, 17);
				}

				drawImage(getImage(77), 5, Utils.centerY + 19, (byte) 17);
				drawImage(getImage(78), Utils.screenWidth - 5, Utils.centerY + 19, (byte) 17);

				drawSoftKeys(okMask | extraMask, null);
				break;
			}
			break;
		case STATE_VALIDATE_GAME_ROOM:
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			fillBackground(0);
			drawText(GameData.texts[80], Utils.centerX, Utils.centerY - 20, 17);

			drawSoftKeys(cancelMask, null);
			break;
		case STATE_DIFFICULTY_MENU:
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			fillBackground(0);

			// The highlight image sits at 38 + i * 15, behind text at 40 + i * 15, so entries are
			// 15 px apart: entry 2 is drawn at y 70.
			for (int i = 0; i < menuTextIds.length; i++) {
				if (cursor == i) {
					screenGraphics.setColor(0xFF0000);
					screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
					drawImage(getImage(72), Utils.centerX, 38 + i * 15, (byte) 17);

					drawText("<o>" + GameData.texts[menuTextIds[i]], Utils.centerX, 40 + i * 15, 17);
				} else {
					drawText(GameData.texts[menuTextIds[i]], Utils.centerX, 40 + i * 15, 17);
				}
			}

			drawSoftKeys(okMask | cancelMask | selectMask,
					GameData.texts[70]);
			break;

		case STATE_LANGUAGE_MENU:
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			fillBackground(0);

			for (int i = 0; i < languageNames.length; i++) {
				if (cursor == i) {
					screenGraphics.setColor(0xFF0000);
					screenGraphics.setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
					// Language rows use the same 15 px spacing from y 30, so the fifth name lands
					// at y 90.
					drawImage(getImage(72), Utils.centerX, 28 + i * 15, (byte) 17);

					drawText("<o>" + languageNames[i], Utils.centerX, 30 + i * 15, 17);
				} else {
					drawText(languageNames[i], Utils.centerX, 30 + i * 15, 17);
				}
			}

			drawSoftKeys(okMask, null);
			break;

		case STATE_LOADING:
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			fillBackground(0);

			// The 80 px bar is centred: a screen 176 px wide gives (176 - 80) >> 1 = 48. The fill
			// is drawn over a darker track of full width.
			int xBarStart = (Utils.screenWidth - 16 * 5) >> 1;
			screenGraphics.setColor(0x66);
			screenGraphics.fillRect(xBarStart, Utils.centerY + 12, 16 * 5,
					2);
			screenGraphics.setColor(0x66CC);
			screenGraphics.fillRect(xBarStart, Utils.centerY + 12,
					loadingStep * 5, 2);

			drawText("LOADING", Utils.centerX, Utils.centerY, 3);

			break;

		case STATE_LEVEL_SELECT:
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			fillBackground(0);

			drawSoftKeys(okMask | cancelMask | selectMask,
					GameData.texts[68]);
			drawImage(getImage(72), Utils.centerX, Utils.centerY, (byte) 3);

			// Entries 3 and 8 are drawn on their own. Every other entry is appended to text 47.
			if (cursor == 3 || cursor == 8) {
				drawText("<o>" + menuItems[cursor], Utils.centerX, Utils.centerY, 3);
			} else {
				drawText("<o>" + GameData.texts[47] + menuItems[cursor],
						Utils.centerX, Utils.centerY, 3);
			}

			// The side arrows appear only when more than one level can be reached.
			if (GameData.unlockedStage > 1 || GameData.showAll) {
				drawImage(getImage(77), 5, Utils.centerY - 5, (byte) 17);
				drawImage(getImage(78), Utils.screenWidth - 5, Utils.centerY - 5, (byte) 17);
			}
			break;

		case STATE_CREDITS:
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			fillBackground(0);
			drawText(GameData.texts[77] + ": ", Utils.centerX,
					Utils.centerY - 60, 17);
			drawImage(getImage(79), Utils.centerX, Utils.centerY, (byte) 3);
			drawText("www.title.example", Utils.centerX,
					Utils.screenHeight - 40, 17);

			break;

		case STATE_TEXT_SCROLL:
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			fillBackground(0);
			// Text is clipped to a band starting at y 20 that is screenHeight - 50 tall, and the
			// origin is shifted up by scroll lines. With scroll 3 and LINE_HEIGHT 10, the text is
			// drawn 30 px higher.
			setClip(0, 20, Utils.screenWidth, Utils.screenHeight - 50);
			setOrigin(0, -(scroll * Utils.LINE_HEIGHT));
			textHeight = drawText(GameData.texts[91], Utils.centerX, Utils.centerY, 3);
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			// A zero textHeight shows the previous label once the text has been scrolled, and
			// neither label at the top. Any other value shows the next label.
			if (textHeight == 0) {
				if (scroll == 0) {
					drawSoftKeys(okMask | selectMask, GameData.texts[76]);
					break;
				}
				drawSoftKeys(okMask | prevMask | selectMask, GameData.texts[76]);
				break;
			}
			drawSoftKeys(okMask | nextMask | selectMask, GameData.texts[76]);
			break;

		case STATE_CARDS:
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			fillBackground(0);
			// the section count is the character at index 1, followed by
			// sections that each end with '#'
			String details = GameData.texts[90];

			// The whole string is drawn once only to set textHeight; the later fillBackground
			// covers that drawing.
			textHeight = drawText( details, Utils.centerX, Utils.centerY, 3);

			// Only one digit is read, so the count ranges from 0 to 9. Each section runs from
			// textStart up to the next '#' and needs that closing '#'.
			int sections = Integer.parseInt("" + details.charAt(1));

			int[] lineCounts = new int[sections];
			int textStart = 2;
			int end = 0;
			int textY = 0;

			// first I collect the number of lines on every section
			for (int i = 0; i < sections; i++) {
				// clip to a single line of text
				setOrigin(0, 0);
				// The one-line clip at the top hides most of each measuring draw, and the screen
				// is cleared once measuring is done.
				setClip(0, 0, Utils.screenWidth, Utils.LINE_HEIGHT);
				end = details.indexOf("#", textStart);
				// I print whole section all these lines to get
				// total number of lines
				lineCounts[i] = drawText(details.substring(textStart, end), Utils.centerX, 0,
						17);
				textStart = end + 1;
			}

			// reset Clip
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			fillBackground(0);

			// draw every section, scrolled by ten pixels per line
			textStart = 2;
			end = 0;
			int totalLines = 0;

			for (int i = 0; i < sections; i++) {
				// textY stacks the sections one below another. With line counts 3 and 2 and
				// LINE_HEIGHT 10, the second section starts at textY 30 and totalLines ends at 5.
				setOrigin(0, textY - scroll * Utils.LINE_HEIGHT);
				setClip(0, textY, Utils.screenWidth,
						lineCounts[i] * Utils.LINE_HEIGHT);

				end = details.indexOf("#", textStart);
				drawText(details.substring(textStart, end), Utils.centerX, textY,
						17);

				textY += Utils.LINE_HEIGHT * lineCounts[i];
				textStart = end + 1;

				totalLines += lineCounts[i];
			}

			// Clears a strip 20 + bottomLine pixels tall at the bottom for the soft keys. A screen
			// 208 px high with LINE_HEIGHT 10 gives bottomLine 8, so the origin moves to y 180
			// with a 28 px clip.
			int bottomLine = Utils.screenHeight
					% Utils.LINE_HEIGHT;
			setOrigin(0, Utils.screenHeight - (20 + bottomLine));
			setClip(0, 0, Utils.screenWidth, 20 + bottomLine);
			fillBackground(0);

			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);

			// With 5 total lines, scroll 6 marks the cards solved and shows the previous label
			// instead of the next one.
			if (scroll == totalLines + 1) {
				drawSoftKeys(okMask | prevMask, GameData.texts[89]);
				solved = true;
			} else {
				drawSoftKeys(okMask | nextMask, GameData.texts[89]);
			}

			break;

		case STATE_ABOUT:
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			fillBackground(0);
			drawText("Lost Planet: Trag Zero", Utils.centerX, Utils.centerY - 30, 17);
			// The version shown is read from the MIDlet-Version application property.
			drawText(GameData.texts[78] + ": "
					+ game.midlet.getAppProperty("MIDlet-Version"),
					Utils.centerX, Utils.centerY, 17);
			drawText("(c) Publisher 2007", Utils.centerX, Utils.screenHeight - 50, 17);
			drawSoftKeys(cancelMask | selectMask, GameData.texts[75]);
			break;

		case STATE_GAMEROOM_MENU:
			setOrigin(0, 0);
			setClip(0, 0, Utils.screenWidth, Utils.screenHeight);
			fillBackground(0);
			drawText(GameData.texts[83], Utils.centerX, Utils.centerY - 45, 17);
			drawText(GameData.texts[84], Utils.centerX, Utils.centerY + 20, 17);
			drawText(GameData.texts[85], Utils.centerX, Utils.centerY + 40, 17);

			// The highlight image goes behind whichever of texts 84 and 85 is selected, and that
			// text is drawn again in the orange style over the blue one.
			switch (subChoice) {
			case 0:
				drawImage(getImage(72), Utils.centerX, Utils.centerY + 18, (byte) 17);

				drawText("<o>" + GameData.texts[84], Utils.centerX, Utils.centerY + 20, 17);
				break;
			case 1:
				drawImage(getImage(72), Utils.centerX, Utils.centerY + 38, (byte) 17);

				drawText("<o>" + GameData.texts[85], Utils.centerX, Utils.centerY + 40, 17);
				break;

			}

			drawSoftKeys(okMask, null);
			break;

		}
	}

	/**
	 * Each set bit draws one element. Ok sits at the bottom-left, and the cancel, next, previous
	 * and extra labels all use the same bottom-right position. Select draws image 75 at the top,
	 * and draws the title over it only when title is non-null.
	 */
	private void drawSoftKeys(int mask, String title) {
		if ((mask & okMask) == okMask) {
			drawText("Ok", 0, Utils.screenHeight, 36);
		}

		if ((mask & cancelMask) == cancelMask) {
			drawText(GameData.texts[69], Utils.screenWidth,
					Utils.screenHeight, 40);
		}

		if ((mask & nextMask) == nextMask) {
			drawText(GameData.texts[81], Utils.screenWidth,
					Utils.screenHeight, 40);
		}
		if ((mask & prevMask) == prevMask) {
			drawText(GameData.texts[82], Utils.screenWidth,
					Utils.screenHeight, 40);
		}

		if ((mask & extraMask) == extraMask) {
			drawText(GameData.texts[58], Utils.screenWidth,
					Utils.screenHeight, 40);
		}

		if ((mask & selectMask) == selectMask) {
			drawImage(getImage(75), Utils.centerX, 0, (byte) 17);
			if (title != null) {
				drawText(title, Utils.centerX, 0, 17);
			}
		}
	}

	/** Reads the game data from the RMS store */
	private void loadRecords() {
		// Reads record 1 of the "LPData" store through Utils.readRecord. A status of -92 is
		// printed as missing data, and any other status is ignored.
		int status;
		status = Utils.readRecord("LPData", 1);
		if (status == -92) {
			System.out.println("no RMS data");
		}
	}

	public final void onResume() {
		// reset input
		resetInput();

		// After input is reset and the screen redrawn, the opening track is started again unless
		// musicName already records it.
		refresh((byte) 0);

		if (!musicName.equals("opening")) {
			Utils.playMusic("opening", -1);
			musicName = "opening";
		}
	}

	public final void clearMusic() {
		// Forgetting the name makes the next main-menu entry or resume start the opening track
		// again.
		musicName = "";
	}
}
