/*
 * Starts in language 1 and checks the language, sound setting 0, main screen 1 in display state 8
 * and entry 29 read as "COURSE RAPIDE", and that the selection neither wraps above the first item
 * nor past the last.
 */
import BrateVex.GameData;
import Coral.Display;
import Coral.Phone;
import Coral.UI.SineTable;
import Coral.Util.TextTable;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    private static String text(int id) {
        // Entries end with a 0 byte, which is dropped before the String is made.
        byte[] b = TextTable.entries[id].bytes;
        return new String(b, 0, b.length - 1);
    }

    @Test
    public void startsInTheChosenLanguageWithSoundAsAnswered() {
        Phone.startToMenu(1);
        assertEquals(1, SineTable.language);
        assertEquals(0, GameData.settings[0]);
        assertEquals(1, GameData.menu.currentScreen());
        assertEquals("COURSE RAPIDE", text(29));
        assertEquals(8, Display.state);
        Phone.press(Phone.UP, Phone.RIGHT_SOFT);
        assertEquals(1, GameData.menu.currentScreen());
        assertEquals(0, GameData.menu.selectedIndex);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(5, GameData.menu.selectedIndex);
    }
}
