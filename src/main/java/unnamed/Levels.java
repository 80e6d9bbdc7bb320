package unnamed;

/**
 * The tile definitions of each stage, read by MapScene when a stage loads.
 * levelData[stage - 1] = {startTileX, startTileY, tilesetColumns, tilesetRows, then for each tile id:
 * id, attribute flags, data}. Flags: SOLID, TRIGGER, PICKUP, EXIT, DOOR (the order MapScene adds them).
 * Data: a leading 0, then in that order: trigger: the index of the text within the stage's texts;
 * pickup: the sprite type spawned on the tile; exit: map, tile x, tile y, side (0-4); door: the map
 * object type. The same ids on every stage: 0 wall, 1 and 2 floor, 3 solid rock, 10 + k trigger of
 * text k, 20 + t sprite type t, 40 + o object type o, 60 and up the stage's exits.
 * The maps themselves are the resources /s1Map.bin ... /s9Map.bin.
 */
public final class Levels {
    private static final int SOLID = 1;
    private static final int TRIGGER = 2;
    private static final int PICKUP = 4;
    private static final int EXIT = 8;
    private static final int DOOR = 16;

    public int[][] levelData = {
            // stage 1: the crash site (map 0) and the bunker (map 1)
            {11, 21, 10, 7,
                    0, SOLID, 0, // wall
                    1, 0, 0, // floor
                    3, SOLID, 0, // rock or machinery (solid)
                    10, TRIGGER, 0, 0, // trigger: text 0
                    11, TRIGGER, 0, 1, // trigger: text 1
                    12, TRIGGER, 0, 2, // trigger: text 2
                    13, TRIGGER, 0, 3, // trigger: text 3
                    14, TRIGGER, 0, 4, // trigger: text 4
                    15, TRIGGER, 0, 5, // trigger: text 5
                    16, TRIGGER, 0, 6, // trigger: text 6
                    17, TRIGGER, 0, 7, // trigger: text 7
                    18, TRIGGER, 0, 8, // trigger: text 8
                    19, TRIGGER, 0, 9, // trigger: text 9
                    20, PICKUP, 0, 0, // floor, spawns sprite type 0 (crawler)
                    24, PICKUP, 0, 4, // floor, spawns sprite type 4 (big crawler)
                    26, PICKUP, 0, 6, // floor, spawns sprite type 6 (nest)
                    40, DOOR, 0, 0, // floor, map object type 0 (grenades)
                    45, DOOR, 0, 5, // floor, map object type 5 (machine gun)
                    46, DOOR, 0, 6, // floor, map object type 6 (survivor)
                    52, DOOR, 0, 12, // floor, map object type 12 (key card)
                    60, EXIT, 0, 1, 9, 16, 4, // exit to map 1, tile (9, 16), side 4
                    61, EXIT, 0, 0, 10, 3, 3 // exit to map 0, tile (10, 3), side 3
            },
            // stage 2: the ice caves
            {4, 21, 10, 7,
                    0, SOLID, 0, // wall
                    1, 0, 0, // floor
                    2, 0, 0, // floor, second shade
                    3, SOLID, 0, // rock or machinery (solid)
                    10, TRIGGER, 0, 0, // trigger: text 0
                    11, TRIGGER, 0, 1, // trigger: text 1
                    12, TRIGGER, 0, 2, // trigger: text 2
                    13, TRIGGER, 0, 3, // trigger: text 3
                    20, PICKUP, 0, 0, // floor, spawns sprite type 0 (crawler)
                    21, PICKUP, 0, 1, // floor, spawns sprite type 1 (dropper)
                    28, PICKUP, 0, 8, // floor, spawns sprite type 8 (hive)
                    32, PICKUP, 0, 12, // floor, spawns sprite type 12 (mite)
                    40, DOOR, 0, 0, // floor, map object type 0 (grenades)
                    41, DOOR, 0, 1, // floor, map object type 1 (rocket launcher)
                    47, DOOR, 0, 7 // floor, map object type 7 (survivor)
            },
            // stage 3: the outpost
            {13, 25, 10, 7,
                    0, SOLID, 0, // wall
                    1, 0, 0, // floor
                    10, TRIGGER, 0, 0, // trigger: text 0
                    11, TRIGGER, 0, 1, // trigger: text 1
                    12, TRIGGER, 0, 2, // trigger: text 2
                    13, TRIGGER, 0, 3, // trigger: text 3
                    14, TRIGGER, 0, 4, // trigger: text 4
                    15, TRIGGER, 0, 5, // trigger: text 5
                    16, TRIGGER, 0, 6, // trigger: text 6
                    17, TRIGGER, 0, 7, // trigger: text 7
                    18, TRIGGER, 0, 8, // trigger: text 8
                    19, TRIGGER, 0, 9, // trigger: text 9
                    22, PICKUP, 0, 2, // floor, spawns sprite type 2 (ground strike)
                    23, PICKUP, 0, 3, // floor, spawns sprite type 3 (egg)
                    24, PICKUP, 0, 4, // floor, spawns sprite type 4 (big crawler)
                    33, PICKUP, 0, 13, // floor, spawns sprite type 13 (trooper)
                    34, PICKUP, 0, 14, // floor, spawns sprite type 14 (grenadier)
                    40, DOOR, 0, 0, // floor, map object type 0 (grenades)
                    42, DOOR, 0, 2, // floor, map object type 2 (shotgun)
                    43, DOOR, 0, 3, // floor, map object type 3 (sniper rifle)
                    48, DOOR, 0, 8, // floor, map object type 8 (survivor)
                    49, DOOR, 0, 9 // floor, map object type 9 (survivor)
            },
            // stage 4: the crater (the giant)
            {15, 27, 10, 7,
                    0, SOLID, 0, // wall
                    1, 0, 0, // floor
                    3, SOLID, 0, // rock or machinery (solid)
                    10, TRIGGER, 0, 0, // trigger: text 0
                    25, PICKUP, 0, 5, // floor, spawns sprite type 5 (giant)
                    40, DOOR, 0, 0, // floor, map object type 0 (grenades)
                    41, DOOR, 0, 1, // floor, map object type 1 (rocket launcher)
                    45, DOOR, 0, 5, // floor, map object type 5 (machine gun)
                    53, DOOR, 0, 13 // floor, map object type 13 (Vital Suit)
            },
            // stage 5: the canyon
            {11, 26, 10, 7,
                    0, SOLID, 0, // wall
                    1, 0, 0, // floor
                    3, SOLID, 0, // rock or machinery (solid)
                    10, TRIGGER, 0, 0, // trigger: text 0
                    11, TRIGGER, 0, 1, // trigger: text 1
                    12, TRIGGER, 0, 2, // trigger: text 2
                    29, PICKUP, 0, 9, // floor, spawns sprite type 9 (burrower)
                    30, PICKUP, 0, 10, // floor, spawns sprite type 10 (spike)
                    31, PICKUP, 0, 11, // floor, spawns sprite type 11 (pod)
                    40, DOOR, 0, 0, // floor, map object type 0 (grenades)
                    44, DOOR, 0, 4, // floor, map object type 4 (flamethrower)
                    50, DOOR, 0, 10 // floor, map object type 10 (survivor)
            },
            // stage 6: the factory
            {6, 22, 10, 7,
                    0, SOLID, 0, // wall
                    1, 0, 0, // floor
                    3, SOLID, 0, // rock or machinery (solid)
                    10, TRIGGER, 0, 0, // trigger: text 0
                    11, TRIGGER, 0, 1, // trigger: text 1
                    12, TRIGGER, 0, 2, // trigger: text 2
                    13, TRIGGER, 0, 3, // trigger: text 3
                    14, TRIGGER, 0, 4, // trigger: text 4
                    15, TRIGGER, 0, 5, // trigger: text 5
                    33, PICKUP, 0, 13, // floor, spawns sprite type 13 (trooper)
                    34, PICKUP, 0, 14, // floor, spawns sprite type 14 (grenadier)
                    35, PICKUP, 0, 15, // floor, spawns sprite type 15 (heavy trooper)
                    51, DOOR, 0, 11, // floor, map object type 11 (survivor)
                    53, DOOR, 0, 13, // floor, map object type 13 (Vital Suit)
                    55, DOOR, 0, 15, // floor, map object type 15 (suit shotgun)
                    56, DOOR, 0, 16 // floor, map object type 16 (suit machine gun)
            },
            // stage 7: the lab
            {10, 23, 10, 7,
                    0, SOLID, 0, // wall
                    1, 0, 0, // floor
                    3, SOLID, 0, // rock or machinery (solid)
                    10, TRIGGER, 0, 0, // trigger: text 0
                    11, TRIGGER, 0, 1, // trigger: text 1
                    12, TRIGGER, 0, 2, // trigger: text 2
                    13, TRIGGER, 0, 3, // trigger: text 3
                    14, TRIGGER, 0, 4, // trigger: text 4
                    15, TRIGGER, 0, 5, // trigger: text 5
                    20, PICKUP, 0, 0, // floor, spawns sprite type 0 (crawler)
                    24, PICKUP, 0, 4, // floor, spawns sprite type 4 (big crawler)
                    27, PICKUP, 0, 7, // floor, spawns sprite type 7 (flyer)
                    32, PICKUP, 0, 12, // floor, spawns sprite type 12 (mite)
                    40, DOOR, 0, 0, // floor, map object type 0 (grenades)
                    42, DOOR, 0, 2, // floor, map object type 2 (shotgun)
                    43, DOOR, 0, 3 // floor, map object type 3 (sniper rifle)
            },
            // stage 8: the gate
            {12, 23, 10, 7,
                    0, SOLID, 0, // wall
                    1, 0, 0, // floor
                    3, SOLID, 0, // rock or machinery (solid)
                    10, TRIGGER, 0, 0, // trigger: text 0
                    11, TRIGGER, 0, 1, // trigger: text 1
                    12, TRIGGER, 0, 2, // trigger: text 2
                    21, PICKUP, 0, 1, // floor, spawns sprite type 1 (dropper)
                    28, PICKUP, 0, 8, // floor, spawns sprite type 8 (hive)
                    29, PICKUP, 0, 9, // floor, spawns sprite type 9 (burrower)
                    31, PICKUP, 0, 11, // floor, spawns sprite type 11 (pod)
                    33, PICKUP, 0, 13, // floor, spawns sprite type 13 (trooper)
                    35, PICKUP, 0, 15, // floor, spawns sprite type 15 (heavy trooper)
                    40, DOOR, 0, 0, // floor, map object type 0 (grenades)
                    41, DOOR, 0, 1, // floor, map object type 1 (rocket launcher)
                    44, DOOR, 0, 4 // floor, map object type 4 (flamethrower)
            },
            // stage 9: the core (the mutant)
            {13, 22, 10, 7,
                    0, SOLID, 0, // wall
                    1, 0, 0, // floor
                    3, SOLID, 0, // rock or machinery (solid)
                    10, TRIGGER, 0, 0, // trigger: text 0
                    36, PICKUP, 0, 16, // floor, spawns sprite type 16 (mutant)
                    37, PICKUP, 0, 17, // floor, spawns sprite type 17 (mutant spike)
                    38, PICKUP, 0, 18, // floor, spawns sprite type 18 (healer)
                    40, DOOR, 0, 0, // floor, map object type 0 (grenades)
                    41, DOOR, 0, 1, // floor, map object type 1 (rocket launcher)
                    45, DOOR, 0, 5, // floor, map object type 5 (machine gun)
                    53, DOOR, 0, 13, // floor, map object type 13 (Vital Suit)
                    55, DOOR, 0, 15, // floor, map object type 15 (suit shotgun)
                    56, DOOR, 0, 16 // floor, map object type 16 (suit machine gun)
            }
    };
}
