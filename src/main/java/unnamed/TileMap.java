package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The maps of a stage, their tile attributes and the painting of the current map. */
public final class TileMap {
    public static final int IN_TILES = 0;
    public static final int IN_PIXELS = 1;
    /** Attribute flags of each tile id. */
    public int[] tileAttributes = new int[128];
    private byte[][] tileData = new byte[128][];
    private int[] attributeBytes = new int[32];
    private int attributeCount;
    private int screenWidth;
    private int screenHeight;
    private int tileWidth;
    private int tileHeight;
    private Image tileset;
    private int tilesetColumns;
    private Vector mapWidths = new Vector();
    private Vector mapTiles = new Vector();
    private byte[] tiles;
    private int width;
    private int height;

    public TileMap(int screenWidth, int screenHeight, int tileWidth, int tileHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    /** Registers an attribute whose tiles carry dataBytes bytes of data; returns its flag. */
    public final int addAttribute(int dataBytes) {
        attributeBytes[attributeCount] = dataBytes;
        return 1 << attributeCount++;
    }

    public static boolean hasAttribute(int flags, int attribute) {
        return (flags & attribute) != 0;
    }

    public final boolean tileHas(byte tile, int attribute) {
        return hasAttribute(tileAttributes[tile], attribute);
    }

    /** data: a leading value (not read), then the bytes of each attribute the tile has, in the order added. */
    public final void defineTile(byte id, int flags, byte[] data) {
        tileAttributes[id] = flags;
        tileData[id] = data;
    }

    /** The bytes the given attribute carries for this tile. */
    public final byte[] getTileData(int tile, int attribute) {
        int offset = 1; // after the leading value, skip the bytes of the earlier attributes the tile has
        int i = 0;
        for (; 1 << i != attribute; i++) {
            if (hasAttribute(tileAttributes[tile], 1 << i)) {
                offset += attributeBytes[i];
            }
        }
        byte[] data = new byte[attributeBytes[i]];
        System.arraycopy(tileData[tile], offset, data, 0, data.length);
        return data;
    }

    public final void setTileset(Image image) {
        tileset = image;
    }

    /** The tileset's grid of columns x rows tiles: tile id n is cut from column n % columns, row n / columns. */
    public final void setLayerSize(int columns, int rows) {
        // the tileset PNGs are made to this layout, so the cut needs only the columns
        tilesetColumns = columns;
    }

    /** Adds a map of w x h tile ids, row by row; the first map added is the current one. */
    public final void addMap(int w, int h, byte[] tiles) {
        mapWidths.addElement(new Integer(w));
        mapTiles.addElement(tiles);
        if (mapTiles.size() == 1) {
            selectMap(0);
        }
    }

    public final void selectMap(int index) {
        tiles = (byte[]) mapTiles.elementAt(index);
        width = ((Integer) mapWidths.elementAt(index)).intValue();
        height = tiles.length / width;
    }

    public final byte[] getTiles() {
        return tiles;
    }

    /** The tile at a tile position of the current map; tile 0 outside it. */
    public final byte getTileAt(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= width || ty >= height) {
            return 0;
        }
        return tiles[ty * width + tx];
    }

    public final int getWidth(int unit) {
        return unit == IN_PIXELS ? width * tileWidth : width;
    }

    public final int getHeight(int unit) {
        return unit == IN_PIXELS ? height * tileHeight : height;
    }

    /**
     * Clamps the camera to the map (a map smaller than the view is centred) and paints the visible tiles.
     * Returns {camX, camY, right edge of the view, bottom of the view}, the edges in map pixels.
     */
    public final int[] draw(Graphics g, int camX, int camY) {
        int mapWidth = width * tileWidth;
        int mapHeight = height * tileHeight;
        int viewHeight = screenHeight - 20; // MapScene's HUD covers the bottom 20 px
        camX = mapWidth < screenWidth ? (mapWidth - screenWidth) / 2 : Math.max(0, Math.min(camX, mapWidth - screenWidth));
        camY = mapHeight < viewHeight ? (mapHeight - viewHeight) / 2 : Math.max(0, Math.min(camY, mapHeight - viewHeight));
        int right = Math.min(camX + screenWidth, mapWidth);
        int bottom = Math.min(camY + viewHeight, mapHeight);
        if (camX < 0 || camY < 0) {
            // blank the margins around a centred map
            int color = g.getColor();
            g.setClip(0, 0, screenWidth, viewHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, viewHeight);
            g.setColor(color);
        }
        for (int ty = Math.max(camY, 0) / tileHeight; ty * tileHeight < bottom; ty++) {
            for (int tx = Math.max(camX, 0) / tileWidth; tx * tileWidth < right; tx++) {
                int tile = tiles[ty * width + tx];
                int x = tx * tileWidth - camX;
                int y = ty * tileHeight - camY;
                g.setClip(x, y, tileWidth, tileHeight);
                g.drawImage(tileset, x - tile % tilesetColumns * tileWidth, y - tile / tilesetColumns * tileHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        return new int[]{camX, camY, right, bottom};
    }
}
