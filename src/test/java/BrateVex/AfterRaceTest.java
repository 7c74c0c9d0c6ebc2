/*
 * Wins the career race at round 2 and steps through the screens that follow. Each screen is
 * identified by the title id of the current menu, or by currentScreen. The win leads to titles 22,
 * 120 with tableMode 1, and 23 with 25 points for the player. Then screen 41 shows seven credits,
 * and screens 54 and 55 lead back to screen 40 with round 3, one win, and track 2 and rider 6
 * unlocked.
 */
package BrateVex;

import Coral.Phone;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AfterRaceTest {
    /**
     * The third value of the current menu's row, used here as that screen's title id.
     */
    private static int title() {
        return GameData.menu.menus[GameData.menu.currentMenu][2];
    }

    @Test
    public void winGivesPointsUpgradeAndUnlocksThenTheNextRound() {
        Phone.startToMenu(0);
        Phone.newCareer();
        GameData.session.round = 2;
        assertTrue(GameData.session.isTrackLocked(2));
        assertTrue(GameData.session.isRiderLocked(6));
        Phone.winRace();
        assertEquals(22, title());
        assertEquals(-1, GameData.session.table[0][0]);
        Phone.press(Phone.FIRE);
        assertEquals(120, title());
        assertEquals(1, GameData.session.tableMode);
        Phone.press(Phone.FIRE);
        assertEquals(23, title());
        assertEquals(25, GameData.session.points[0]);
        assertEquals(-1, GameData.session.table[0][0]);
        Phone.press(Phone.FIRE);
        assertEquals(41, GameData.menu.currentScreen());
        assertEquals(7, GameData.session.credits);
        // One RIGHT press for each of the seven credits checked just above.
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(54, GameData.menu.currentScreen());
        Phone.press(Phone.FIRE);
        assertEquals(55, GameData.menu.currentScreen());
        Phone.press(Phone.FIRE);
        assertEquals(40, GameData.menu.currentScreen());
        assertEquals(3, GameData.session.round);
        assertEquals(1, GameData.session.wins);
        assertFalse(GameData.session.isTrackLocked(2));
        assertFalse(GameData.session.isRiderLocked(6));
    }
}
