/*
 * Stand-in for the Coral engine's text table (not the original engine): the texts of
 * the chosen language, filled by Resources when the text pseudo-resource is loaded.
 */
package Coral.Util;

public final class TextTable {
    public static ByteString[] entries = new ByteString[0];
}
