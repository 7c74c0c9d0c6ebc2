/*
 * Walks from the start menu in language 1 to screen 4 and on to page 5, checks that the page
 * scrolls down and back, and that the right soft key returns to screen 4.
 */
import BrateVex.GameData;
import Coral.Phone;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest {
    @Test
    public void topicPageScrollsAndGoesBack() {
        Phone.startToMenu(1);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(4, GameData.menu.currentScreen());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(5, GameData.menu.currentScreen());
        assertEquals(30, GameData.menu.menus[GameData.menu.currentMenu][2]);
        assertTrue(GameData.menu.canScrollDown);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertTrue(GameData.menu.scrollOffset < 0);
        // Two presses up undo the two presses down, and the offset must end at exactly 0, the top.
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(0, GameData.menu.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, GameData.menu.currentScreen());
    }
}
