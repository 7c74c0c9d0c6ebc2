/*
 * Stand-in for the Coral engine's byte string (not the original engine): Latin-1 text
 * whose byte array always ends with a 0 terminator.
 */
package Coral.Util;

public final class ByteString {
    public byte[] bytes;

    public ByteString(byte[] src, int off, int len) {
        bytes = new byte[len + 1];
        System.arraycopy(src, off, bytes, 0, len);
    }

    public ByteString(String text) {
        this(text.getBytes(), 0, text.getBytes().length);
    }

    public int length() {
        return bytes.length;
    }

    public ByteString substring(int start, int end) {
        return new ByteString(bytes, start, end - start);
    }

    public void append(ByteString other) {
        byte[] joined = new byte[bytes.length + other.bytes.length - 1];
        System.arraycopy(bytes, 0, joined, 0, bytes.length - 1);
        System.arraycopy(other.bytes, 0, joined, bytes.length - 1, other.bytes.length);
        bytes = joined;
    }

    public void delete(int start, int end) {
        byte[] left = new byte[bytes.length - (end - start)];
        System.arraycopy(bytes, 0, left, 0, start);
        System.arraycopy(bytes, end, left, start, bytes.length - end);
        bytes = left;
    }

    // Replaces every occurrence of marker by repl.
    public void replace(byte[] repl, byte[] marker) {
        for (int i = 0; i + marker.length < bytes.length; i++) {
            int k = 0;
            while (k < marker.length && bytes[i + k] == marker[k]) {
                k++;
            }
            if (k == marker.length) {
                byte[] joined = new byte[bytes.length - marker.length + repl.length];
                System.arraycopy(bytes, 0, joined, 0, i);
                System.arraycopy(repl, 0, joined, i, repl.length);
                System.arraycopy(bytes, i + marker.length, joined, i + repl.length, bytes.length - i - marker.length);
                bytes = joined;
                i += repl.length - 1;
            }
        }
    }
}
