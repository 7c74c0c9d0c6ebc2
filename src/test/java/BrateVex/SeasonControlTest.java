/*
 * From the hub it opens the standings, where rider 3's 40 points must top the table. A new season
 * through screens 48 and 25 resets the round and the points and sets handicap 2. Quitting through
 * screen 49 then reaches screen 1.
 */
package BrateVex;

import Coral.Phone;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SeasonControlTest {
    @Test
    public void standingsNewSeasonAndQuitFromTheHub() {
        Phone.startToMenu(0);
        Phone.newCareer();
        GameData.session.points[3] = 40;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(23, GameData.menu.menus[GameData.menu.currentMenu][2]);
        // Each table row holds a rider id in column 0 and that rider's points in column 1.
        assertEquals(40, GameData.session.table[0][1]);
        assertEquals(GameData.session.riders[3], GameData.session.table[0][0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(40, GameData.menu.currentScreen());
        // A nonzero round, so the reset to 0 below can be seen.
        GameData.session.round = 4;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(48, GameData.menu.currentScreen());
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(25, GameData.menu.currentScreen());
        assertEquals(0, GameData.session.round);
        assertEquals(0, GameData.session.points[3]);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(40, GameData.menu.currentScreen());
        assertEquals(2, GameData.session.handicap);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(49, GameData.menu.currentScreen());
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(1, GameData.menu.currentScreen());
    }
}
