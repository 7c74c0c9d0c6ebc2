package BrateVex;

import Coral.Phone;
import ZendeBex.MusicPlayer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContinueCareerTest {
    @Test
    public void savedCareerComesBackAfterARestart() {
        Phone.startToMenu(0);
        Phone.newCareer();
        GameData.ioHandler.round = 5;
        GameData.ioHandler.points[0] = 61;
        int[] riders = GameData.ioHandler.savedRiders;
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        GameData.ioHandler.saveAll();

        GameData.ioHandler = new MusicPlayer();
        GameData.ioHandler.initialize();
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(42, GameData.menu.currentScreen());
        Phone.press(Phone.FIRE);
        assertEquals(40, GameData.menu.currentScreen());
        assertEquals(5, GameData.ioHandler.round);
        assertEquals(61, GameData.ioHandler.points[0]);
        assertEquals(18, GameData.ioHandler.stats[0]);
        assertEquals("PLAYER", new String(GameData.ioHandler.riderName.bytes, 0, 6));
        for (int i = 0; i < 8; i++) {
            assertEquals(riders[i], GameData.ioHandler.riders[i]);
        }
    }
}
