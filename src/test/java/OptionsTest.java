/*
 * Toggles both rows of options screen 2, leaves the game through the main menu and checks that
 * record MTGP07_ST exists and that a new RaceSession's initialize leaves settings[1] at 0.
 */
import BrateVex.GameData;
import Coral.Phone;
import Coral.Util.Resources;
import ZendeBex.RaceSession;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OptionsTest {
    @Test
    public void bothTogglesAreSavedAndLoadedAgain() {
        Phone.startToMenu(0);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, GameData.menu.currentScreen());
        // FIRE on the first row flips settings[0]: 1 here, 0 after the next FIRE.
        Phone.press(Phone.FIRE);
        assertEquals(1, GameData.settings[0]);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(0, GameData.settings[0]);
        assertEquals(0, GameData.settings[1]);
        // Back to the main menu, then the entry five rows down and its second choice.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE,
                Phone.DOWN, Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return GameData.menu == null;
            }
        }, 5000);
        assertTrue(Resources.hasRecord("MTGP07_ST"));
        new RaceSession().initialize();
        assertEquals(0, GameData.settings[1]);
    }
}
