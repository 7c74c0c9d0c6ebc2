/*
 * Stand-in for the Coral engine's command strings (not the original engine): remembers
 * the text ids the game hands over for the system commands.
 */
package Coral.Util;

public final class Strings {
    public static int[] commands = new int[4];

    public static void setCommands(int menu, int about, int ok, int cancel) {
        commands[0] = menu;
        commands[1] = about;
        commands[2] = ok;
        commands[3] = cancel;
    }
}
