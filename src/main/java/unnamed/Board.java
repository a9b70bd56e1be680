/*
 * Records the sprites refilled during a cascade, so that they can be given new colours together.
 */
package unnamed;

import java.util.Vector;

public class Board {
    private Vector recorded = new Vector();

    public void reset() {
        recorded.removeAllElements();
    }

    public void add(int tileIndex) {
        recorded.addElement(new Integer(tileIndex));
    }

    public int[] next() {
        int[] indices = new int[recorded.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = ((Integer) recorded.elementAt(i)).intValue();
        }
        return indices;
    }
}
