/*
 * Starts the game with the JAD properties and opens the main-menu entry reached by four DOWN
 * presses and FIRE, which is screen 3. Text entry 139 must contain the version taken from the JAD.
 * The test then waits for the menu's line buffer to show the zero-terminated closing line. Last,
 * typing the six-digit code ending in 1 must leave cheatActivated false, while the code ending in
 * 0 sets it and unlocks track and rider 17.
 */
import BrateVex.CareerMenuCanvas;
import BrateVex.GameData;
import Coral.Phone;
import Coral.Util.TextTable;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AboutTest {
    @Test
    public void versionIsFilledInAndTheCheatUnlocksEverything() {
        Phone.startToMenu(0, "src/main/resources/motoracing.jad");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(3, GameData.menu.currentScreen());
        String about = new String(TextTable.entries[139].bytes);
        // Using > 0 rather than >= 0 also requires some text before the version.
        assertTrue(about.indexOf("VERSION 1.0.0") > 0);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return new String(GameData.menu.lineBuffer).startsWith("ALL RIGHTS RESERVED.\0");
            }
        }, 2000);
        assertTrue(GameData.session.isTrackLocked(17));
        Phone.press('0', '0', '7', '8', '6', '1');
        assertFalse(CareerMenuCanvas.cheatActivated);
        Phone.press('0', '0', '7', '8', '6', '0');
        assertTrue(CareerMenuCanvas.cheatActivated);
        assertFalse(GameData.session.isTrackLocked(17));
        assertFalse(GameData.session.isRiderLocked(17));
    }
}
