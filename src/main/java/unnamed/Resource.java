/*
 * One resource of the jar. Its id is bundle << 24 | entry, and it is read from /bundle/entry:
 * bundle 0 holds images and raw palette data, 1 texts and level data, 2 level images, 3 sounds.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Resource {
    public byte[] data;

    public Resource(int id) throws IOException {
        String path = "/" + (id >>> 24) + "/" + (id & 0xFFFFFF);
        InputStream in = Resource.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        in.close();
        data = out.toByteArray();
    }

    /** Every entry of the bundle, from 0 up to the first one missing. */
    public static Resource[] loadAll(int bundle) throws IOException {
        Vector found = new Vector();
        int id = bundle << 24;
        while (Resource.class.getResourceAsStream("/" + bundle + "/" + found.size()) != null) {
            found.addElement(new Resource(id + found.size()));
        }
        Resource[] all = new Resource[found.size()];
        found.copyInto(all);
        return all;
    }
}
