/*
 * On the music choice that follows loading, Music on is preselected when no settings are stored,
 * and confirming it returns to the main menu and starts the melody. Hiding the canvas behind
 * another screen stops the player, and showing the canvas again restarts it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class MusicTest
{
    @Test
    public void choiceIsPreselectedOnStartsTheMelodyAndItFollowsTheScreen() throws Exception
    {
        GameCanvas canvas = Phone.musicChoice();
        assertEquals(3, GameCanvas.getMenuType(canvas));
        // Position 1 holds Music on; one step right shows Music off.
        assertEquals("no settings saved: music on", 1, GameCanvas.getScrollPos(canvas));
        assertTrue(Phone.shows("Music on", "/ls_15_b.font", 0x303030, 88, 102 + 56 - 12, 33));
        Phone.scroll(Phone.RIGHT);
        assertTrue(Phone.shows("Music off", "/ls_15_b.font", 0x303030, 88, 102 + 56 - 12, 33));
        Phone.scroll(Phone.LEFT);
        Phone.move(Phone.SELECT, 3);
        assertEquals(1, GameCanvas.getMenuType(canvas));
        assertTrue(GameCanvas.musicEnabled);
        Phone.waitFor(() -> GameCanvas.musicPlayer.getState() == Player.STARTED);

        Display display = Display.getDisplay(Main.currentMidlet);
        // Any other displayable hides the canvas, for example a form standing in for a call.
        display.setCurrent(new Form("call"));
        Phone.waitFor(() -> GameCanvas.musicPlayer.getState() != Player.STARTED);
        display.setCurrent(canvas);
        Phone.waitFor(() -> GameCanvas.musicPlayer.getState() == Player.STARTED);
    }
}
