/*
 * Stand-in for the Coral engine's raw resource (not the original engine): the bytes of
 * a file of the MIDlet jar, empty when the file is missing.
 */
package Coral.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Resource {
    public byte[] data = new byte[0];

    public Resource(String path) {
        InputStream in = Resource.class.getResourceAsStream(path);
        if (in == null) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (IOException e) {
        }
    }
}
