/*
 * The right soft key in the story opens the game menu: five items, the last one wrapped onto two
 * lines. Continue returns to the same frame and option. Picking item 4 instead brings back the
 * main menu with Start.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class GameMenuTest
{
    @Test
    public void rightSoftKeyOpensTheGameMenuWhichContinuesOrReturnsToTheMainMenu() throws Exception
    {
        GameCanvas canvas = Phone.mainMenu();
        Phone.choose(0, 10);
        Phone.play("s r");
        // The game menu opens as screen state 3 with menu type 2, the main menu having type 1.
        Phone.move(Phone.SOFT2, 3);
        assertEquals(2, GameCanvas.getMenuType(canvas));
        assertEquals(5, GameCanvas.getMenuTexts(canvas).length);
        assertNotNull("a long item takes two lines", GameCanvas.getMenuSubTexts(canvas)[4]);
        Phone.choose(0, 10);
        assertEquals(1, Phone.frame());
        assertEquals(1, (int)Phone.<Integer>field("optionIndex"));
        // A change in the scroll amount shows that the story runs again after Continue.
        int amount = GameCanvas.getScrollAmount(canvas);
        Phone.waitFor(() -> GameCanvas.getScrollAmount(canvas) != amount);
        Phone.move(Phone.SOFT2, 3);
        Phone.choose(4, 3);
        assertEquals(1, GameCanvas.getMenuType(canvas));
        assertTrue(Phone.shows("Start", "/ls_15_b.font", 0x303030, 88, 102 + 56 - 12, 33));
    }
}
