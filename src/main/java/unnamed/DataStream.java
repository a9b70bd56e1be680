/*
 * A text table of bundle 1: one string a line, UTF-8.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Loads a resource as UTF-8 text and keeps its '\n'-separated lines in order, replacing any lines
 * from an earlier open, so readString(i) returns line i. A final newline adds no empty line, but
 * blank lines inside the text stay as empty strings.
 */
public class DataStream {
    private Vector strings = new Vector();

    public void open(int id) throws IOException {
        String text = new String(new Resource(id).data, "UTF-8");
        strings.removeAllElements();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            strings.addElement(text.substring(start, end));
            start = end + 1;
        }
    }

    public String readString(int i) {
        return (String) strings.elementAt(i);
    }
}
