package unnamed;

/** An enemy, shot or map object of a stage; it stands with x, y at its feet and may walk a path. */
public final class Sprite {
    public byte type;
    public int x;
    public int y;
    public int width;
    public int height;
    public int radius;
    public int state;
    public int frame;
    public int frameTimer;
    public int timer;
    public int health;
    public int imageId;
    public byte direction;
    public boolean offScreen;
    public int speed;
    public int[] params;
    /** Points to walk to, as x, y pairs, or null. */
    public int[] path;
    private int pathIndex;

    public Sprite(byte type, int x, int y, int speed) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.speed = speed;
    }

    public final int getCenterY() {
        // y is at the feet, so the centre is half the height up: y 100 and height 20 give 90.
        return y - (height >> 1);
    }

    /**
     * Nothing in MapScene draws a flash: the flash moves the sprite's timer on by time ms, so a hit hurries its next
     * action and a type 0/4 sprite whose wait reaches 1000 ms (where MapScene calls this instead of counting) gets
     * past it.
     */
    public final void startFlash(int time) {
        timer += time;
    }

    public final void clearPath() {
        path = null;
    }

    public final void setPath(int[] points) {
        path = points;
        // A new path is walked from its first point.
        pathIndex = 0;
    }

    /** Steps up to speed pixels on each axis toward the current point of the path; the path ends at its last point. */
    public final void move() {
        if (path == null) {
            return;
        }
        // path holds x, y pairs: it needs at least one point and an even length.
        int dx = path[pathIndex] - x;
        int dy = path[pathIndex + 1] - y;
        // Each axis moves at most speed: speed 3 and dx 7 give 3, dx -2 gives -2.
        x += dx > speed ? speed : dx < -speed ? -speed : dx;
        y += dy > speed ? speed : dy < -speed ? -speed : dy;
        // A point counts as reached only when both x and y equal it; a speed of 0 reaches it only
        // when already there.
        if (x == path[pathIndex] && y == path[pathIndex + 1]) {
            pathIndex += 2;
            if (pathIndex >= path.length) {
                path = null;
            }
        }
    }
}
