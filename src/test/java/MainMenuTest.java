/*
 * Checks the main menu's five icons. Right scrolls one step, first shifting the offset and then
 * settling on the next position. Left wraps from the first item to the last. The item's name is
 * drawn under the icons and the side arrows swing out and back.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class MainMenuTest
{
    /** whether the item's text stands under the icons */
    private static boolean showsItem(String text) throws Exception
    {
        return Phone.shows(text, "/ls_15_b.font", 0x303030, 88, 102 + 56 - 12, 33);
    }

    @Test
    public void iconsScrollBothWaysWithWrapUnderSwingingArrows() throws Exception
    {
        GameCanvas canvas = Phone.mainMenu();
        assertEquals(5, GameCanvas.getMenuTexts(canvas).length);
        assertTrue(showsItem("Start"));
        Phone.press(Phone.RIGHT);
        // During the scroll the offset first grows, then returns to 0 once the position has moved
        // to 1.
        Phone.waitFor(() -> GameCanvas.getScrollOffset(canvas) > 0);
        Phone.waitFor(() -> GameCanvas.getScrollPos(canvas) == 1 && GameCanvas.getScrollOffset(canvas) == 0);
        assertTrue(showsItem("Options"));
        // Two steps left from Options pass Start and wrap to Exit.
        Phone.scroll(Phone.LEFT);
        Phone.scroll(Phone.LEFT);
        assertTrue("wraps to the last item", showsItem("Exit"));
        // One full swing: the arrow offset reaches its move size and comes back to 0.
        Phone.waitFor(() -> GameCanvas.getArrowOffset(canvas) == GameCanvas.getMenuArrowMoveSize());
        Phone.waitFor(() -> GameCanvas.getArrowOffset(canvas) == 0);
    }
}
