/*
 * Opens Instructions (item 2) and About (item 3) from the main menu. For both it checks the bold
 * first line at the top of the help field. For Instructions it also checks that the up and down
 * arrows appear only while there is more text to scroll to in their direction.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class HelpTest
{
    /**
     * Colour of both scroll arrows.
     */
    private static final int ARROWS = 0x2828A0;

    private static boolean showsBoldFirstLine(String text) throws Exception
    {
        // The first line is drawn bold, 4 pixels left of the centre and one pixel below the top of
        // a field that extends helpHeight up and down from y 102.
        return Phone.shows(text, "/ls_12_b.font", 0, 88 - 4, 102 - GameCanvas.helpHeight + 1, 17);
    }

    @Test
    public void instructionsScrollWithArrowsAndBoldMarkedLines() throws Exception
    {
        Phone.mainMenu();
        Phone.choose(2, 5);
        assertTrue(showsBoldFirstLine("How to play"));
        // The arrows sit 4 pixels inside the top edge and 5 pixels inside the bottom edge of the
        // help field, at x 170.
        int upArrow = 102 - GameCanvas.helpHeight + 4;
        int downArrow = 102 + GameCanvas.helpHeight - 5;
        assertNotEquals(ARROWS, Phone.pixel(170, upArrow));
        assertEquals(ARROWS, Phone.pixel(170, downArrow));
        Phone.press(Phone.DOWN);
        assertFalse(showsBoldFirstLine("How to play"));
        assertEquals(ARROWS, Phone.pixel(170, upArrow));
        // Forty steps go past the end of the text, so the down arrow has disappeared; forty steps
        // up go back to the top.
        for(int i = 0; i < 40; i++)
            Phone.press(Phone.DOWN);
        assertNotEquals("at the end", ARROWS, Phone.pixel(170, downArrow));
        for(int i = 0; i < 40; i++)
            Phone.press(Phone.UP);
        assertTrue(showsBoldFirstLine("How to play"));
        Phone.move(Phone.SELECT, 3);
    }

    @Test
    public void aboutShowsTheAboutTextAndGoesBack() throws Exception
    {
        Phone.mainMenu();
        Phone.choose(3, 5);
        assertTrue(showsBoldFirstLine("The Old House"));
        Phone.move(Phone.SELECT, 3);
    }
}
