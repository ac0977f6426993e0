/*
 * Choosing Music off leaves the player stopped. Then the options screen (item 1, state 6) is used:
 * on the first row up from OK, right turns music on and starts the player, and left turns it off
 * and stops it. The next row up changes the volume, which stays between 1 and 10. One more step up
 * wraps the cursor back to OK.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class OptionsTest
{
    @Test
    public void musicOffKeepsSilenceThenOptionsToggleSoundAndBoundTheVolume() throws Exception
    {
        GameCanvas canvas = Phone.musicChoice();
        Phone.scroll(Phone.RIGHT);
        Phone.move(Phone.SELECT, 3);
        assertFalse(GameCanvas.musicEnabled);
        assertNotEquals(Player.STARTED, GameCanvas.musicPlayer.getState());

        Phone.choose(1, 6);
        // Waits for a pixel of the screen's lower left to change, so the keys are pressed after
        // the screen has finished opening.
        int frame = Phone.pixel(2, 115);
        Phone.waitFor(() -> Phone.pixel(2, 115) != frame);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        assertTrue(GameCanvas.musicEnabled);
        Phone.waitFor(() -> GameCanvas.musicPlayer.getState() == Player.STARTED);
        Phone.press(Phone.LEFT);
        assertFalse(GameCanvas.musicEnabled);
        Phone.waitFor(() -> GameCanvas.musicPlayer.getState() != Player.STARTED);
        Phone.press(Phone.UP);
        // Eight steps right end at 10, the upper bound; twelve steps left stop at 1, the lower
        // bound.
        for(int i = 0; i < 8; i++)
            Phone.press(Phone.RIGHT);
        assertEquals(10, GameCanvas.musicVolume);
        for(int i = 0; i < 12; i++)
            Phone.press(Phone.LEFT);
        assertEquals(1, GameCanvas.musicVolume);
        Phone.press(Phone.UP);
        // The OK row no longer shows the colour that this pixel has when the cursor is there.
        assertTrue("the cursor wraps to OK", Phone.pixel(2, 115) != 0xE6DCBE);
        Phone.move(Phone.SELECT, 3);
        assertEquals(1, GameCanvas.getMenuType(canvas));
    }
}
