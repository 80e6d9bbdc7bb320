package unnamed;

/**
 * The image ids each screen loads: image id N is the resource "/img" + N + ".png".
 * imageSets[0] is the menus' set; imageSets[stage] every image MapScene may draw on that stage
 * (portraits, player, HUD, effects, the stage's enemies and map objects, its tileset).
 */
public final class Resources {
    /** The tileset of each stage: tilesetImageIds[stage - 1], a grid of 10 x 7 tiles of 12 x 12 px. */
    public static final int[] tilesetImageIds = {51, 52, 53, 54, 55, 56, 63, 64, 65};

    public int[][] imageSets = {
            // menus: 72 selection bar, 73 title, 75 title bar, 77 and 78 arrows, 79 credits logo
            {72, 73, 75, 77, 78, 79},
            // stage 1 (sprite types placed or spawned: 0, 4, 6)
            {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 41, 44, 45, 46, 51, 60,
                    66, 68, 69, 70, 71, 72, 76, 83, 84, 85, 86, 87, 88, 89},
            // stage 2 (sprite types placed or spawned: 0, 1, 7, 8, 12)
            {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 29, 30, 41, 45, 47, 48,
                    49, 50, 52, 62, 66, 68, 69, 70, 71, 72, 76, 83, 84, 85, 86, 87, 88, 89},
            // stage 3 (sprite types placed or spawned: 2, 3, 4, 13, 14)
            {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 24, 41, 42, 43, 44, 53,
                    57, 59, 66, 68, 69, 70, 71, 72, 76, 83, 84, 85, 86, 87, 88, 89},
            // stage 4 (sprite types placed or spawned: 2, 3, 4, 5)
            {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 26, 27,
                    41, 44, 54, 66, 68, 69, 70, 71, 72, 76, 80, 82, 83, 84, 85, 86, 87, 88, 89},
            // stage 5 (sprite types placed or spawned: 9, 10, 11, 12)
            {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 29, 30, 31, 32, 40, 41,
                    55, 58, 66, 68, 69, 70, 71, 72, 76, 83, 84, 85, 86, 87, 88, 89},
            // stage 6 (sprite types placed or spawned: 13, 14, 15)
            {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 28, 41, 42, 43, 44, 56,
                    61, 66, 68, 69, 70, 71, 72, 76, 80, 82, 83, 84, 85, 86, 87, 88, 89},
            // stage 7 (sprite types placed or spawned: 0, 4, 7, 12)
            {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 29, 30, 41, 44, 45, 49,
                    63, 66, 68, 69, 70, 71, 72, 76, 83, 84, 85, 86, 87, 88, 89},
            // stage 8 (sprite types placed or spawned: 1, 7, 8, 9, 10, 11, 12, 13, 15)
            {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 28, 29, 30, 31, 32, 40,
                    41, 42, 43, 47, 48, 49, 50, 64, 66, 68, 69, 70, 71, 72, 76, 83, 84, 85, 86, 87, 88, 89},
            // stage 9 (sprite types placed or spawned: 16, 17, 18)
            {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 34, 35, 36, 37, 38, 39,
                    41, 65, 66, 68, 69, 70, 71, 72, 76, 80, 82, 83, 84, 85, 86, 87, 88, 89}
    };
}
