/*
 * One cell of the board, at cells[row][col].
 */
package unnamed;

public class Cell {
    /** No cell: a hole in the board's shape. */
    public static final int EMPTY = 0;
    /** A settled tile that can be moved. */
    public static final int NORMAL = 1;
    /** A cleared hole waiting for a tile to fall in. */
    public static final int CLEARED = 2;
    /** A locked tile: it matches but cannot move. */
    public static final int SPECIAL = 3;
    /** The target of a tile still sliding in. */
    public static final int FALLING = 4;
    /** Frames of the background clear animation. */
    public static final int FRAMES = 8;

    public int state;
    /** Index into GameCanvas.sprites of the tile in this cell. */
    public int tile;
    /** Background frame, as a pixel source x. */
    public int offset;
    /** The background layer is still there. */
    public boolean active;
    /** New tiles appear here. */
    public boolean spawnPoint;
}
