/*
 * One tile: its colour, its pixel offset in the board, and where it is in the match, effect and
 * fall cycles.
 */
package unnamed;

public class Tile {
    public static final int PHASE_IDLE = 0, PHASE_MARKED = 1, PHASE_CLEARING = 2;
    public static final byte EFFECT_NONE = 0, EFFECT_ROW = 1, EFFECT_COLUMN = 2, EFFECT_BLAST = 3;
    public static final int RESTING = 0, FALL_DOWN = 1, FALL_LEFT = 2, FALL_RIGHT = 3;

    /** Colour, or -1 on a blast tile. */
    public int type;
    public int x, y;
    public int phase;
    public byte effect;
    public int motion;

    public Tile(int index) {
    }

    public void place(int x, int y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
        clear();
    }

    public void clear() {
        phase = PHASE_IDLE;
        effect = EFFECT_NONE;
        motion = RESTING;
    }
}
