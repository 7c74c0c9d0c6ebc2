/*
 * Wins the race at round 17 and checks how the season ends. finished is set, title 24 and screen
 * 56 follow, and credits equal 7 plus 1 plus poles plus lap records. After all credits are spent
 * on screen 41, a new season started through screen 48 brings round back to 0 and clears finished.
 */
package BrateVex;

import Coral.Phone;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EndOfSeasonTest {
    private static int title() {
        return GameData.menu.menus[GameData.menu.currentMenu][2];
    }

    @Test
    public void lastRoundEndsInTheSummaryAndANewSeason() {
        Phone.startToMenu(0);
        Phone.newCareer();
        GameData.session.round = 17;
        Phone.winRace();
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertTrue(GameData.session.finished);
        assertEquals(24, title());
        Phone.press(Phone.FIRE);
        assertEquals(56, GameData.menu.currentScreen());
        assertEquals(1, GameData.session.wins);
        // The credit total depends on the poles and lap records the session counted, so it is read
        // back rather than fixed.
        assertEquals(7 + 1 + GameData.session.poles + GameData.session.lapRecords, GameData.session.credits);
        Phone.press(Phone.FIRE);
        assertEquals(41, GameData.menu.currentScreen());
        // The loop runs until the credits are spent, because their number varies with the line
        // above.
        while (GameData.session.credits > 0) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.LEFT_SOFT, Phone.FIRE, Phone.FIRE);
        assertEquals(40, GameData.menu.currentScreen());
        Phone.press(Phone.FIRE);
        assertEquals(48, GameData.menu.currentScreen());
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(40, GameData.menu.currentScreen());
        assertEquals(0, GameData.session.round);
        assertEquals(false, GameData.session.finished);
    }
}
