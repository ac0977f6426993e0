/*
 * Plays the arcade to a hit that ends on frame 73, then checks the finish window texts. After that
 * the main menu has six items, with Arcade shown under the icons, and choosing it starts again at
 * frame 70, stage 1.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class FinishTest
{
    @Test
    public void finishWindowThenMainMenuWithArcadeThatRestartsAtTheArcade() throws Exception
    {
        GameCanvas canvas = Phone.toArcade();
        Phone.play("s s s s");
        Phone.aim(0);
        Phone.aim(10);
        Phone.play("r s s");
        assertEquals(73, Phone.frame());
        // Screen state 89 is the finish window.
        Phone.move(Phone.SELECT, 89);
        assertTrue(Phone.shows("Caught!", "/ls_15_b.font", 0x303030, 88, 102 - 40 + 8, 17));
        assertTrue(Phone.shows("The end", "/ls_15_b.font", 0x303030, 88, 102 + 40 - 8, 33));
        Phone.move(Phone.SELECT, 3);
        assertEquals(6, GameCanvas.getMenuTexts(canvas).length);
        assertTrue(Phone.shows("Arcade", "/ls_15_b.font", 0x303030, 88, 102 + 56 - 12, 33));
        // Arcade is item 5, reached by scrolling right from the current item.
        Phone.move(Phone.SELECT, 10);
        assertEquals(70, Phone.frame());
        assertEquals(1, GameCanvas.getStage(canvas));
    }
}
