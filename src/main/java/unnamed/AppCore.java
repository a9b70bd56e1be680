/*
 * Key-value store of the game. Its text form is one "key=value" line per entry: toString writes
 * it, and load reads it back, from the record store or from Config2.source.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class AppCore {
    private Hashtable values = new Hashtable();

    /** The value of key, or "" when there is none. */
    public String get(String key) {
        String value = (String) values.get(key);
        return value == null ? "" : value;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void load(String source) {
        int start = 0;
        while (start < source.length()) {
            int end = source.indexOf('\n', start);
            if (end < 0) {
                end = source.length();
            }
            String line = source.substring(start, end);
            if (line.length() > 0) {
                int split = line.indexOf('=');
                put(line.substring(0, split), line.substring(split + 1));
            }
            start = end + 1;
        }
    }

    public String toString() {
        StringBuffer text = new StringBuffer();
        for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            text.append(key).append('=').append(get(key)).append('\n');
        }
        return text.toString();
    }
}
