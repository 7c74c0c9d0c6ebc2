/*
 * Walks through quick race setup from screen 20. On track list 21 and rider list 22, a FIRE on a
 * locked entry keeps the list open, while the entry one to the left is taken and sets trackId 1 or
 * riderId 5. It then cycles difficulty and laps with FIRE, leaves and comes back, and checks that
 * track, rider and laps are still set.
 */
package ZendeBex;

import BrateVex.GameData;
import Coral.Phone;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QuickRaceSetupTest {
    @Test
    public void lockedChoicesAreRefusedAndTheSetupIsKept() {
        Phone.startToMenu(0);
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(21, GameData.menu.currentScreen());
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(21, GameData.menu.currentScreen());
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(20, GameData.menu.currentScreen());
        assertEquals(1, GameData.session.trackId);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(22, GameData.menu.currentScreen());
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(22, GameData.menu.currentScreen());
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(5, GameData.session.riderId);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, GameData.session.difficulty);
        // Two more FIREs take difficulty from 1 round to 0.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(0, GameData.session.difficulty);
        Phone.press(Phone.UP, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(1, GameData.session.laps);
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT, Phone.FIRE);
        assertEquals(20, GameData.menu.currentScreen());
        assertEquals(1, GameData.session.trackId);
        assertEquals(5, GameData.session.riderId);
        assertEquals(1, GameData.session.laps);
    }
}
