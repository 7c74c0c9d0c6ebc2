/*
 * Stand-in for the Coral engine's memory helper (not the original engine).
 */
package Coral.Util;

public final class Memory {
    public static void collect() {
        System.gc();
    }
}
