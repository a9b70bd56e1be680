/*
 * A sprite slot: where it is drawn, the source region of its current frame, and its state.
 */
package unnamed;

public class Gauge {
    public int x, y, width, height;
    public int srcX, srcY;
    /** Frame count, atlas number or sheet row, as the slot uses it. */
    public int index;
    public int state;
    public int speed;

    public void set(int srcX, int srcY, int width, int height, int index) {
        this.srcX = srcX;
        this.srcY = srcY;
        this.width = width;
        this.height = height;
        this.index = index;
    }
}
