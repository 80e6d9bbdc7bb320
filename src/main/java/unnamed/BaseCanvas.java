package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen with a state machine: states linked to the states they may be entered from and left
 * to (-125 the entry, -124 the exit), painted in layers. GameCanvas is one.
 */
public abstract class BaseCanvas extends Utils {
    /**
     * The state before any state has been entered: goToState checks no leave links from it, only
     * that the next state lists it among its entry states.
     */
    public static final byte ENTRY = -125;

    /**
     * Both tables are indexed by state id and grown by addState; a state never added, or added
     * with null lists, has no links.
     */
    private byte[][] linksFrom = new byte[0][];
    private byte[][] linksTo = new byte[0][];
    private int layerCount = 1;

    /**
     * state is what is painted and returned by getState, and setState may change it alone;
     * currentState is the state goToState checks links from.
     */
    public byte state = ENTRY;
    public byte currentState = ENTRY;
    /**
     * The state being entered, set before onLeave runs so the state being left can see where it
     * goes.
     */
    public byte pendingState;
    public byte[] recordData = new byte[3];

    public BaseCanvas(String text) {
        super(text);
    }

    // ////////////////////////////////////////
    // hooks of the states
    // ////////////////////////////////////////

    public abstract boolean onLeave();

    /** Runs on entering a state. */
    public abstract boolean onEnter();

    public abstract void updateState();

    public abstract void renderState(byte state, byte layer);

    public abstract String stateName(byte id);

    /** The music was stopped from outside. */
    public abstract void clearMusic();

    // ////////////////////////////////////////
    // the state machine
    // ////////////////////////////////////////

    public final void addState(byte id, byte[] from, byte[] to) {
        // Grows both tables to id + 1 entries; id must not be negative. Adding an id again
        // replaces its links.
        if (id >= linksFrom.length) {
            byte[][] grownFrom = new byte[id + 1][];
            byte[][] grownTo = new byte[id + 1][];
            System.arraycopy(linksFrom, 0, grownFrom, 0, linksFrom.length);
            System.arraycopy(linksTo, 0, grownTo, 0, linksTo.length);
            linksFrom = grownFrom;
            linksTo = grownTo;
        }
        linksFrom[id] = from;
        linksTo[id] = to;
    }

    private static boolean contains(byte[] ids, byte id) {
        // A null list holds no id.
        for (int i = 0; ids != null && i < ids.length; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    /** Leaves the current state and enters the given one, where their links allow it. */
    public final void goToState(byte next) {
        byte from = currentState;
        // A change needs next in range, listing the current state among its entries, and, unless
        // leaving ENTRY, the current state listing next among its exits.
        if (next < 0 || next >= linksFrom.length || !contains(linksFrom[next], from)
                || from != ENTRY && !contains(linksTo[from], next)) {
            System.out.println("no link from " + stateName(from) + " to " + stateName(next));
            return;
        }
        pendingState = next;
        // onLeave returning false keeps the current state; pendingState then still names the
        // refused one. onEnter's result is not used.
        if (!onLeave()) {
            return;
        }
        state = next;
        currentState = next;
        onEnter();
        refresh((byte) 0);
    }

    public final byte getState() {
        return state;
    }

    /**
     * The id is cut to a byte: 300 becomes 44.
     */
    public final void setState(int id) {
        state = (byte) id;
    }

    /**
     * 0 hands over to the controller (GameData.nextScreen says where to); any other value is an
     * error code, shown by the error state (0).
     */
    public final void pushState(int code) {
        if (code == 0) {
            changeScene(0);
            return;
        }
        System.out.println("error " + code + " in state " + stateName(state));
        // This only changes state where state 0 lists the current state and the current state
        // lists 0.
        goToState((byte) 0);
    }

    // ////////////////////////////////////////
    // painting
    // ////////////////////////////////////////

    public final void setLayerCount(int count) {
        layerCount = count;
    }

    /** Repaints the state from the layer up: the whole screen is painted again. */
    public final void refresh(byte layer) {
        // Bit 1 asks the next tick to paint and bit 4 to clear first, so every layer is painted
        // again.
        updateFlags |= 1 | 4;
    }

    public final void updateScene() {
        updateState();
    }

    public final void drawScene(Graphics g) {
        // Layers are painted from 0 up, each over the ones before; a count of 0 paints nothing.
        for (byte layer = 0; layer < layerCount; layer++) {
            renderState(state, layer);
        }
    }

    // ////////////////////////////////////////
    // sound and resources
    // ////////////////////////////////////////

    /** The music's volume, in quarters (4: full). */
    public final void setSoundState(int quarters) {
        // 4 quarters give 100, 2 give 50.
        Utils.setVolume(quarters * 25);
    }

    /** Below 0 the music stops, and the screen hears of it through clearMusic(). */
    public final void setMusicState(int state) {
        // Values of 0 or more change nothing here.
        if (state < 0) {
            Utils.stopMusic();
            clearMusic();
        }
    }

    /** Lets go of what a state left behind: a music player that has played out. */
    public final void releaseResources() {
        Utils.releasePlayer();
    }
}
