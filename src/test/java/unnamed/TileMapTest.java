/*
 * Checks TileMap and Sprite in isolation. The map is built for a 176 by 208 screen with 12 by 12
 * tiles. Attributes are registered with a data size, in the same order MapScene uses, and each
 * call returns a flag for building a tile's attribute mask. One test covers how a tile's data
 * bytes split between its flagged attributes. Others cover switching between maps that are added
 * one after another, and reading positions outside the map. The last test walks a Sprite along a
 * path of points.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TileMapTest {
    private final TileMap map = new TileMap(176, 208, 12, 12);
    // registered as MapScene does: solid, trigger, pickup, exit, door
    private final int solid = map.addAttribute(0);
    private final int trigger = map.addAttribute(1);
    private final int pickup = map.addAttribute(1);
    private final int exit = map.addAttribute(4);
    private final int door = map.addAttribute(1);

    @Test
    public void tileDataIsTheSliceOfEachAttribute() {
        // The test expects each flagged attribute's slice to start after the first byte, in
        // registration order, at its registered length. Solid has length 0, trigger covers index
        // 1, and exit covers indexes 2 to 5.
        map.defineTile((byte) 5, solid | trigger | exit, new byte[]{9, 3, 1, 7, 8, 2});
        map.defineTile((byte) 6, pickup | door, new byte[]{9, 4, 11});
        assertArrayEquals(new byte[]{3}, map.getTileData(5, trigger));
        assertArrayEquals(new byte[]{1, 7, 8, 2}, map.getTileData(5, exit));
        assertArrayEquals(new byte[]{4}, map.getTileData(6, pickup));
        assertArrayEquals(new byte[]{11}, map.getTileData(6, door));
    }

    @Test
    public void selectMapSwitchesSizeAndTiles() {
        byte[] first = {1, 2};
        byte[] second = {1, 2, 3, 4, 5, 6};
        map.addMap(2, 1, first);
        map.addMap(3, 2, second);
        // The first map added stays current until selectMap, so adding the 3 by 2 map does not
        // change the size read here.
        assertEquals(2, map.getWidth(TileMap.IN_TILES));
        assertEquals(1, map.getHeight(TileMap.IN_TILES));
        map.selectMap(1);
        // Checks that the same array object is returned, not an equal one. Tile (2, 1) on the
        // 3-wide map is index 1 * 3 + 2 = 5, which holds 6.
        assertEquals(second, map.getTiles());
        assertEquals(36, map.getWidth(TileMap.IN_PIXELS));
        assertEquals(24, map.getHeight(TileMap.IN_PIXELS));
        assertEquals(6, map.getTileAt(2, 1));
        map.selectMap(0);
        assertEquals(first, map.getTiles());
        assertEquals(2, map.getTileAt(1, 0));
    }

    @Test
    public void offTheMapIsTileZero() {
        map.addMap(2, 2, new byte[]{1, 2, 3, 4});
        // Any column or row outside 0 to 1 on the 2 by 2 map reads as 0.
        assertEquals(0, map.getTileAt(-1, 0));
        assertEquals(0, map.getTileAt(0, -1));
        assertEquals(0, map.getTileAt(2, 0));
        assertEquals(0, map.getTileAt(0, 2));
    }

    @Test
    public void spriteWalksItsPathToTheEnd() {
        Sprite sprite = new Sprite((byte) 0, 0, 0, 2);
        // The path is read as x,y points (5, 3) and then (5, 7). The first move reaching (2, 2)
        // shows a step of 2 pixels on each axis, with each axis stopping at its target.
        sprite.setPath(new int[]{5, 3, 5, 7});
        sprite.move();
        assertEquals(2, sprite.x);
        assertEquals(2, sprite.y);
        for (int i = 0; i < 3; i++) {
            sprite.move();
        }
        assertNotNull(sprite.path);
        sprite.move();
        // The fifth move reaches (5, 7), which clears the path; a move after that leaves the
        // sprite where it is.
        assertEquals(5, sprite.x);
        assertEquals(7, sprite.y);
        assertNull(sprite.path);
        sprite.move();
        assertEquals(7, sprite.y);
    }
}
