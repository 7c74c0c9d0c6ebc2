/*
 * Saves a career at round 5 with 61 points, then swaps in a fresh, initialized RaceSession as a
 * restart would. From the main menu it continues through screen 42 to screen 40. Round, points,
 * the 18 handling points from newCareer, the name and the rider order must all come back from
 * storage.
 */
package BrateVex;

import Coral.Phone;
import ZendeBex.RaceSession;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContinueCareerTest {
    @Test
    public void savedCareerComesBackAfterARestart() {
        Phone.startToMenu(0);
        Phone.newCareer();
        GameData.session.round = 5;
        GameData.session.points[0] = 61;
        // The old session's order, compared below against the reloaded session's riders.
        int[] riders = GameData.session.savedRiders;
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        GameData.session.saveAll();

        GameData.session = new RaceSession();
        GameData.session.initialize();
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(42, GameData.menu.currentScreen());
        Phone.press(Phone.FIRE);
        assertEquals(40, GameData.menu.currentScreen());
        assertEquals(5, GameData.session.round);
        assertEquals(61, GameData.session.points[0]);
        assertEquals(18, GameData.session.stats[0]);
        assertEquals("PLAYER", new String(GameData.session.riderName.bytes, 0, 6));
        for (int i = 0; i < 8; i++) {
            assertEquals(riders[i], GameData.session.riders[i]);
        }
    }
}
