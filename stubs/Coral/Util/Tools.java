/*
 * Stand-in for the Coral engine's small helpers (not the original engine).
 */
package Coral.Util;

public final class Tools {
    // Signed decimal numbers of a text resource, separated by any other characters.
    public static int[] toInts(Resource resource) {
        byte[] text = resource.data;
        int[] values = new int[text.length / 2 + 1];
        int count = 0;
        for (int i = 0; i < text.length; i++) {
            boolean negative = text[i] == '-';
            int start = negative ? i + 1 : i;
            if (start < text.length && text[start] >= '0' && text[start] <= '9') {
                int value = 0;
                for (i = start; i < text.length && text[i] >= '0' && text[i] <= '9'; i++) {
                    value = value * 10 + text[i] - '0';
                }
                values[count++] = negative ? -value : value;
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    public static int lowestBit(int mask) {
        for (int i = 0; i < 32; i++) {
            if (hasBit(mask, i)) {
                return i;
            }
        }
        return -1;
    }

    public static int highestBit(int mask) {
        for (int i = 31; i >= 0; i--) {
            if (hasBit(mask, i)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean hasBit(int mask, int bit) {
        return (mask >> bit & 1) != 0;
    }
}
