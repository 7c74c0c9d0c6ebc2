/*
 * From the main menu the last entry opens screen 10. FIRE there returns to screen 1 in state 8.
 * Going back in and taking the second choice saves the MTGP07_ST record and shuts down, which
 * leaves menu and session null.
 */
import BrateVex.GameData;
import Coral.Display;
import Coral.Phone;
import Coral.Util.Resources;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ExitTest {
    @Test
    public void noReturnsToTheMenuAndYesSavesAndCloses() {
        Phone.startToMenu(0);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(10, GameData.menu.currentScreen());
        Phone.press(Phone.FIRE);
        assertEquals(1, GameData.menu.currentScreen());
        assertEquals(8, Display.state);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // Shutdown finishes on its own thread, so the test polls for menu becoming null instead of
        // checking at once.
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return GameData.menu == null;
            }
        }, 5000);
        assertTrue(Resources.hasRecord("MTGP07_ST"));
        assertNull(GameData.session);
    }
}
