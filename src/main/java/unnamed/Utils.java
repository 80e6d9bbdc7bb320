package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * A screen of the engine and its static services: screen size, text styles,
 * images, input, timing, music and the saved record. The controller (Game)
 * runs a screen's update and painting through tick().
 */
public class Utils extends Canvas {
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /** The height of a line of text: the screens scroll by 10 px a line. */
    public static final int LINE_HEIGHT = 10;

    // text styles: {size, style, colour}, by index; markup tags and names map to an index
    private static Vector styles = new Vector();
    /**
     * Tags and names map to the index of a style in styles.
     */
    private static Hashtable styleTags = new Hashtable();

    // the loaded images, by id
    private static Image[] images = new Image[0];

    /**
     * A single player for all screens: playing new music closes the old one.
     */
    private static Player player;
    private static boolean soundEnabled = true;
    private static int volume = 100;
    /**
     * Package visible, so a test can make readRecord read again.
     */
    static boolean recordRead;

    // the screen is painted into this buffer, then shown
    private static Image buffer;

    public Graphics screenGraphics;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public Integer defaultStyle;
    // 1: paint this frame, 4: clear the whole screen first
    public int updateFlags;
    public Game game;
    public boolean sceneChangeRequested;

    /**
     * 50 ms a frame, about 20 frames a second.
     */
    private int frameInterval = 50;
    private long lastTick;
    private boolean timerPaused;
    private int deltaTime;
    private int keysDown;
    private int keysPressed;

    public Utils(String text) {
        setTitle(text);
        setFullScreenMode(true);
        // Only the first screen fixes the screen size, read after full-screen mode is set.
        if (buffer == null) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            centerX = screenWidth >> 1;
            centerY = screenHeight >> 1;
            buffer = Image.createImage(screenWidth, screenHeight);
        }
        // Each screen draws to the shared buffer through a Graphics of its own.
        screenGraphics = buffer.getGraphics();
        lastTick = System.currentTimeMillis();
    }

    // ////////////////////////////////////////
    // hooks of the screens
    // ////////////////////////////////////////

    public void enter(Event event) {
        resetInput();
        // Time before the screen was shown does not count in its first deltaTime.
        lastTick = System.currentTimeMillis();
        updateFlags |= 1 | 4;
    }

    public void updateScene() {
    }

    public void drawScene(Graphics g) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void clearRedrawFlag() {
        updateFlags &= ~4;
    }

    // ////////////////////////////////////////
    // the frame, as the controller runs it
    // ////////////////////////////////////////

    /** Runs one update and, where asked for, paints into the buffer; returns true to show it. */
    public final synchronized boolean tick() {
        long now = System.currentTimeMillis();
        // After pauseTimer one update sees 0 ms, and the time after it counts again.
        deltaTime = timerPaused ? 0 : (int) (now - lastTick);
        timerPaused = false;
        lastTick = now;
        updateScene();
        // Cleared after the update, so each press is seen by exactly one update; a held key sets
        // it once, when pressed.
        keysPressed = 0;
        if ((updateFlags & 1) == 0) {
            return false;
        }
        // Resets the origin and clip that setOrigin and setClip may have moved during the last
        // frame.
        screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        if ((updateFlags & 4) != 0) {
            // Black over the whole screen, as the clip now covers it.
            fillBackground(0);
        }
        drawScene(screenGraphics);
        // Both bits are cleared after painting: another frame is painted only when asked for
        // again.
        updateFlags &= ~1;
        clearRedrawFlag();
        return true;
    }

    protected void paint(Graphics g) {
        // Only copies the buffer, so repaint shows the frame the last tick painted.
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final int getFrameInterval() {
        return frameInterval;
    }

    public final void setFrameInterval(int interval) {
        frameInterval = interval;
    }

    /** Milliseconds since the last update. */
    public final int getDeltaTime() {
        return deltaTime;
    }

    /** The time until the next update does not count as elapsed. */
    public final void pauseTimer() {
        timerPaused = true;
    }

    /** Hands over to the controller, which shows the screen that GameData.nextScreen names. */
    public final void changeScene(int code) {
        sceneChangeRequested = true;
    }

    // ////////////////////////////////////////
    // input
    // ////////////////////////////////////////

    /**
     * The mask of a key: 1 up, 2 down, 4 left, 8 right, 16 fire (game actions, arrows or 2/4/6/8/5);
     * the arrows add bits 21-24; digit n adds bit 9 + n; select adds bit 25; the left soft key is
     * bit 27, the right one bit 28.
     */
    private int maskOf(int keyCode) {
        int mask = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // KEY_NUM0 is 48, so the 5 key sets bit 14, and may also set a game action bit below.
            mask = 1 << (9 + keyCode - KEY_NUM0);
        } else if (keyCode == -6) {
            // Codes -6 and -7 are taken as the soft keys and get no game action.
            return 1 << 27;
        } else if (keyCode == -7) {
            return 1 << 28;
        }
        int action = 0;
        try {
            // A code with no game action throws here and is treated as none.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        // Negative codes are the phone's own keys; only they add the arrow and select bits, while
        // digits give only the low bits.
        boolean arrow = keyCode < 0;
        switch (action) {
            case UP:
                mask |= arrow ? 1 | 1 << 21 : 1;
                break;
            case DOWN:
                mask |= arrow ? 2 | 1 << 22 : 2;
                break;
            case LEFT:
                mask |= arrow ? 4 | 1 << 23 : 4;
                break;
            case RIGHT:
                mask |= arrow ? 8 | 1 << 24 : 8;
                break;
            case FIRE:
                mask |= arrow ? 16 | 1 << 25 : 16;
                break;
            default:
                break;
        }
        return mask;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int mask = maskOf(keyCode);
        keysDown |= mask;
        keysPressed |= mask;
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Clears the same bits: releasing either of two keys sharing an action clears it while the
        // other is still held.
        keysDown &= ~maskOf(keyCode);
    }

    /** A key of the mask was pressed since the last update. */
    public final boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    /** A key of the mask is held now. */
    public final boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    public final void resetInput() {
        keysDown = 0;
        keysPressed = 0;
    }

    // ////////////////////////////////////////
    // drawing
    // ////////////////////////////////////////

    /** Moves the origin of what is drawn next to (x, y) of the screen. */
    public final void setOrigin(int x, int y) {
        // Translates by the difference, so the origin is absolute and repeated calls do not add
        // up.
        screenGraphics.translate(x - screenGraphics.getTranslateX(), y - screenGraphics.getTranslateY());
    }

    /** Clips what is drawn next, in the coordinates of the origin. */
    public final void setClip(int x, int y, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
    }

    public final void fillBackground(int colour) {
        screenGraphics.setColor(colour);
        screenGraphics.fillRect(screenGraphics.getClipX(), screenGraphics.getClipY(), screenGraphics.getClipWidth(),
                screenGraphics.getClipHeight());
    }

    public final void drawImage(Image image, int x, int y, byte anchor) {
        screenGraphics.drawImage(image, x, y, anchor);
    }

    /**
     * Loads the images of the ids in the set from "/" + prefix + id + ".png"; images of other ids
     * are let go. count is the number of image ids; size the bytes of the packed set (unused here).
     */
    public final void loadImages(int[] ids, String prefix, int count, int size) {
        // Every id must be below count. Images already loaded are reused; ids not in the set are
        // let go, and an image that fails to load stays null.
        Image[] loaded = new Image[count];
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            if (id < images.length && images[id] != null) {
                loaded[id] = images[id];
                continue;
            }
            try {
                loaded[id] = Image.createImage("/" + prefix + id + ".png");
            } catch (Exception e) {
                System.out.println("loading image " + id + " " + e);
            }
        }
        images = loaded;
    }

    public final Image getImage(int id) {
        // Null for an id not loaded; an id of count or more throws.
        return images[id];
    }

    // ////////////////////////////////////////
    // text
    // ////////////////////////////////////////

    /** A text style of a font size, a font style and an RGB colour. */
    public static Integer createTextStyle(int size, int style, int colour) {
        // Indices follow the order of creation, the first style being 0; styles are never removed.
        styles.addElement(new int[]{size, style, colour});
        return new Integer(styles.size() - 1);
    }

    /** Text between <tag> and </tag> is drawn in the style. */
    public final void registerStyle(String tag, Integer style) {
        // Tags and names share one map: a later entry under the same word replaces the earlier
        // one.
        styleTags.put(tag, style);
    }

    /** The style also answers to its name as a tag. */
    public final void nameStyle(Integer style, String name) {
        styleTags.put(name, style);
    }

    private Font fontOf(int style) {
        int[] s = (int[]) styles.elementAt(style);
        // Size and style come from the entry, the face from this screen's font; the colour is set
        // when drawing.
        return Font.getFont(font.getFace(), s[1], s[0]);
    }

    /**
     * Draws the text at the anchor (of its first line), wrapped to the width of the clip, '\n' breaking lines and the
     * style tags switching styles. Returns the number of lines that reach the clip's bottom edge
     * or pass it: with a one-line clip, all of them.
     */
    public final int drawText(String text, int x, int y, int anchor) {
        Graphics g = screenGraphics;
        // Lines wrap at the clip's width, whatever x is.
        int width = g.getClipWidth();
        int lineHeight = LINE_HEIGHT;
        // the lines: each a Vector of {String, Integer style} pairs
        Vector lines = new Vector();
        Vector line = new Vector();
        int lineWidth = 0;
        // defaultStyle must be set before any text is drawn.
        int style = defaultStyle.intValue();
        int start = 0;
        int length = text.length();
        while (start < length) {
            char c = text.charAt(start);
            if (c == '\n') {
                lines.addElement(line);
                line = new Vector();
                lineWidth = 0;
                start++;
                continue;
            }
            if (c == '<') {
                int close = text.indexOf('>', start);
                // Text with no '>' after the '<', or a tag not registered, is drawn as it stands.
                if (close > 0) {
                    String tag = text.substring(start + 1, close);
                    // A closing tag of any registered tag goes back to the default style, not the
                    // one before: tags do not nest.
                    if (tag.startsWith("/") && styleTags.get(tag.substring(1)) != null) {
                        style = defaultStyle.intValue();
                        start = close + 1;
                        continue;
                    }
                    if (styleTags.get(tag) != null) {
                        style = ((Integer) styleTags.get(tag)).intValue();
                        start = close + 1;
                        continue;
                    }
                }
            }
            // a word with the spaces before it, up to a space, a break or a tag
            int end = start;
            // Spaces before a word stay with it, so its width includes them.
            while (end < length && text.charAt(end) == ' ') {
                end++;
            }
            while (end < length && " \n<".indexOf(text.charAt(end)) < 0) {
                end++;
            }
            // A '<' that is not a tag is taken as a one-character piece, so the scan moves on.
            if (end == start) {
                end++;
            }
            String word = text.substring(start, end);
            int wordWidth = fontOf(style).stringWidth(word);
            // a line breaks at a space: the word's own, or the one that ends the piece before it (a tag between)
            if (lineWidth + wordWidth > width && lineWidth > 0 && (word.charAt(0) == ' '
                    || ((String) ((Object[]) line.lastElement())[0]).endsWith(" "))) {
                lines.addElement(line);
                line = new Vector();
                // The spaces that led the word are dropped at the start of the new line.
                word = word.trim();
                wordWidth = fontOf(style).stringWidth(word);
                lineWidth = 0;
            }
            line.addElement(new Object[]{word, new Integer(style)});
            lineWidth += wordWidth;
            start = end;
        }
        // The last line is always added: empty text gives one empty line.
        lines.addElement(line);

        // the anchor places the first line; the others follow below it
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            // VCENTER and BOTTOM place the first line by one line height, not by the whole text;
            // the other lines fall below.
            top = y - lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - lineHeight;
        }
        int clipBottom = g.getClipY() + g.getClipHeight();
        int below = 0;
        for (int i = 0; i < lines.size(); i++) {
            Vector parts = (Vector) lines.elementAt(i);
            int partsWidth = 0;
            for (int j = 0; j < parts.size(); j++) {
                Object[] part = (Object[]) parts.elementAt(j);
                partsWidth += fontOf(((Integer) part[1]).intValue()).stringWidth((String) part[0]);
            }
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                // Each line is aligned on its own width.
                left = x - partsWidth / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x - partsWidth;
            }
            int lineTop = top + i * lineHeight;
            for (int j = 0; j < parts.size(); j++) {
                Object[] part = (Object[]) parts.elementAt(j);
                int partStyle = ((Integer) part[1]).intValue();
                Font partFont = fontOf(partStyle);
                g.setFont(partFont);
                g.setColor(((int[]) styles.elementAt(partStyle))[2]);
                g.drawString((String) part[0], left, lineTop, Graphics.TOP | Graphics.LEFT);
                left += partFont.stringWidth((String) part[0]);
            }
            // Counts lines whose bottom reaches the clip's bottom: with a clip 25 px tall at 0,
            // lines ending at 10, 20 and 30 give 1.
            if (lineTop + lineHeight >= clipBottom) {
                below++;
            }
        }
        return below;
    }

    // ////////////////////////////////////////
    // music
    // ////////////////////////////////////////

    /** Plays /name.mid, loops times (-1: forever); a phone that cannot play stays silent. */
    public static void playMusic(String name, int loops) {
        // When sound is off nothing starts, and music already playing goes on.
        if (!soundEnabled) {
            return;
        }
        // Closes the old player first, so only one plays at a time.
        stopMusic();
        try {
            InputStream in = Utils.class.getResourceAsStream("/" + name + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            // The last volume set also applies to a new player.
            setVolume(volume);
            player.start();
        } catch (Throwable t) {
            System.out.println("music " + name + " " + t);
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
            }
            // Cleared, so stopping again does nothing.
            player = null;
        }
    }

    /** Music stays off until switched on again. */
    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    /** The volume of the music, 0-100. */
    static void setVolume(int level) {
        // Kept without a player too, for the next playMusic.
        volume = level;
        if (player != null) {
            // A player without a volume control keeps its own volume.
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    /** Closes a music player that has played to its end. */
    static void releasePlayer() {
        // Any player not playing now is closed, a failed one among them.
        if (player != null && player.getState() != Player.STARTED) {
            stopMusic();
        }
    }

    // ////////////////////////////////////////
    // the saved record
    // ////////////////////////////////////////

    /**
     * Reads the record into GameData (once a run: the record in memory is then the one shared);
     * returns 0, or -92 when there is no record.
     */
    public static int readRecord(String store, int id) {
        // Only the first call in a run reads: later calls return 0 even where the first failed.
        if (recordRead) {
            return 0;
        }
        // Set before reading, so a failed read is not tried again.
        recordRead = true;
        RecordStore records = null;
        try {
            // The store is not created here: no store gives -92.
            records = RecordStore.openRecordStore(store, false);
            byte[] data = records.getRecord(id);
            // A record shorter than GameData.records leaves the rest of its bytes as they were.
            System.arraycopy(data, 0, GameData.records, 0, Math.min(data.length, GameData.records.length));
            GameData.unlockedStage = GameData.records[0];
            GameData.musicMode = GameData.records[1];
            GameData.difficulty = GameData.records[2];
            // Only music mode 1 lets music play.
            setSoundEnabled(GameData.musicMode == 1);
            return 0;
        } catch (Exception e) {
            return -92;
        } finally {
            try {
                if (records != null) {
                    records.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }
}
