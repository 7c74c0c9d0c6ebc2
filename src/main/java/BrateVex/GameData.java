/*
 * Shared static state for the game: references to the canvas, menu, race session and sound
 * objects, race timing values, the settings array and constant lookup tables. SessionState reads
 * its record names from storeNames and bounds championship rounds by levelTable's length. It
 * builds rider line-ups through collectSlots and findPartner, which both group slotTable rows by
 * their column 2 value. loadImage lazily loads and caches one image from resourcePath.
 */
package BrateVex;

import ZendeBex.GameCanvas;
import ZendeBex.MenuScreen;
import ZendeBex.RaceSession;
import ZendeBex.SoundEffects;

import javax.microedition.lcdui.Image;

public final class GameData {
    public static GameCanvas canvas;
    public static MenuScreen menu;
    public static RaceSession session;
    public static SoundEffects sounds;

    public static long raceTime;
    public static long bestLap;
    public static long clockStart;
    public static long pausedTime;
    public static long qualifyingBest;
    public static long timeLimit = 600000L;
    public static long timeLeft;
    public static long lastTime;

    public static int counter;
    public static int[] settings;

    /**
     * Column 0 equals the row index, and column 2 is the type that collectSlots and findPartner
     * match on. Each type from 0 to 8 occurs in exactly two rows, e.g. type 8 in rows 0 and 1 and
     * type 0 in rows 10 and 17.
     */
    public static final byte[][] slotTable = {
            {0, 88, 8, 4, 15},
            {1, 99, 8, 4, 7},
            {2, 66, 7, 2, 9},
            {3, 4, 7, 2, 18},
            {4, 33, 6, 0, 5},
            {5, 24, 6, 0, 1},
            {6, 50, 5, 1, 4},
            {7, 6, 5, 1, 14},
            {8, 27, 2, 2, 15},
            {9, 17, 3, 5, 4},
            {10, 5, 0, 1, 10},
            {11, 71, 4, 3, 15},
            {12, 21, 4, 3, 10},
            {13, 19, 3, 5, 4},
            {14, 65, 2, 2, 5},
            {15, 26, 1, 0, 1},
            {16, 1, 1, 0, 10},
            {17, 46, 0, 1, 5},
    };

    public static final byte[][] riderStats = {
            {44, 54, 59, 55},
            {51, 50, 48, 45},
            {66, 55, 63, 65},
            {64, 64, 69, 55},
            {61, 60, 68, 65},
            {66, 55, 63, 65},
            {64, 64, 69, 55},
            {61, 60, 68, 65},
            {66, 55, 63, 65},
            {64, 64, 69, 55},
            {61, 60, 68, 65},
            {66, 55, 63, 65},
            {75, 73, 75, 80},
            {75, 73, 60, 75},
            {70, 68, 70, 68},
            {75, 73, 75, 80},
            {78, 70, 70, 70},
            {79, 68, 78, 88}
    };

    public static final byte[][] levelTable = {
            {0, 2, 0, 0},
            {1, 2, 0, 1},
            {2, 2, 0, 2},
            {3, 2, 0, 3},
            {4, 3, 2, 4},
            {5, 2, 0, 5},
            {6, 2, 0, 6},
            {7, 3, 2, 7},
            {8, 3, 0, 8},
            {9, 2, 1, 9},
            {10, 3, 0, 10},
            {11, 2, 2, 11},
            {12, 3, 0, 5},
            {13, 3, 1, 13},
            {14, 2, 0, 14},
            {15, 2, 0, 15},
            {16, 2, 0, 16},
            {17, 2, 1, 17},
    };

    public static String[] storeNames = {"MTGP07_QR", "MTGP07_CA", "MTGP07_ST"};
    public static String resourcePath;

    public static boolean offline;
    public static boolean debugMode;

    private static Image cachedImage;

    /**
     * Writes the indices of rows whose type equals slotType into selectedSlot, stopping once the
     * array is full, and returns how many were written rather than how many matched; a null array
     * gives 0. For slotType 2 and a three-element array the result is 2, with {8, 14} stored.
     */
    public static final int collectSlots(int slotType, int[] selectedSlot) {
        int count = 0;
        for (int i = 0; i < slotTable.length; i++) {
            if (slotTable[i][2] == slotType) {
                if (selectedSlot != null && selectedSlot.length > count) {
                    selectedSlot[count++] = i;
                }
            }
        }
        return count;
    }

    public static final int findPartner(int slotIndex) {
        // An index of -1 means no fixed rider, so the type comes from pendingSlot, which
        // assignSlots sets before calling here; pendingSlot 3 returns row 9, while findPartner(0)
        // returns 1.
        byte slotType = (slotIndex == -1) ? SessionState.pendingSlot : slotTable[slotIndex][2];

        for (int i = 0; i < slotTable.length; i++) {
            if (i != slotIndex && slotTable[i][2] == slotType) {
                return i;
            }
        }
        return -1;
    }

    public static final Image loadImage() {
        // The image is loaded once and reused; a failed load leaves the cache null, so the next
        // call tries again.
        if (cachedImage == null) {
            try {
                cachedImage = Image.createImage(new StringBuffer().append("/").append(resourcePath).toString());
            } catch (Exception e) {
                cachedImage = null;
            }
        }
        return cachedImage;
    }
}
