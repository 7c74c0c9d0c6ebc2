/*
 * Builds a career by hand through the menus instead of newCareer. Letters are appended to the
 * default name PLAYER. On screen 45 the rider number is edited, first to 17 and then to 12. Screen
 * 41 refuses LEFT_SOFT while credits remain, and after the upgrades the career gets handicap 1 and
 * is saved as the MTGP07_CA record.
 */
package BrateVex;

import Coral.Phone;
import Coral.Util.Resources;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NewCareerTest {
    /**
     * The last byte of the ByteString is left out of the compared text.
     */
    private static String text(Coral.Util.ByteString s) {
        return new String(s.bytes, 0, s.bytes.length - 1);
    }

    @Test
    public void riderIsEnteredBikeUpgradedAndCareerSaved() {
        Phone.startToMenu(0);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(43, GameData.menu.currentScreen());
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals("PLAYERAB", text(GameData.session.riderName));
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("PLAYERABBB", text(GameData.session.riderName));
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(45, GameData.menu.currentScreen());
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT);
        // The RIGHT_SOFT after DOWN, FIRE, FIRE must leave the screen unchanged at 45.
        assertEquals(45, GameData.menu.currentScreen());
        Phone.press(Phone.UP, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT,
                Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals("17", text(GameData.session.riderNumber));
        assertEquals(45, GameData.menu.currentScreen());
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT_SOFT);
        assertEquals("12", text(GameData.session.riderNumber));
        assertEquals(43, GameData.menu.currentScreen());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(41, GameData.menu.currentScreen());
        Phone.press(Phone.LEFT_SOFT);
        // LEFT_SOFT does nothing here, since the credits are not spent yet.
        assertEquals(41, GameData.menu.currentScreen());
        // Nineteen RIGHT presses in all, spread over the first two rows; afterwards both stats
        // read 9 and credits read 0.
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.UP);
        }
        Phone.press(Phone.RIGHT);
        assertEquals(0, GameData.session.credits);
        assertEquals(9, GameData.session.stats[0]);
        assertEquals(9, GameData.session.stats[1]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(24, GameData.menu.currentScreen());
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(40, GameData.menu.currentScreen());
        // Handicap 1 comes from the DOWN, FIRE choice on screen 24.
        assertEquals(1, GameData.session.handicap);
        assertTrue(Resources.hasRecord("MTGP07_CA"));
    }
}
