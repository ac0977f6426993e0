/*
 * Plays through the arcade stage. It picks an option so that its layer shows, skips the empty
 * result text, and then aims the swinging bar. A miss at -10 keeps stage 3, and a hit at 0 leads
 * to frame 71 with the extended menu. The run then comes back to frame 70 for a second round: two
 * aims leave option 3 and no extended menu, and the run ends on frame 72.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ArcadeTest
{
    @Test
    public void missShowsZbAndRetriesThenHitGoesOn() throws Exception
    {
        GameCanvas canvas = Phone.toArcade();
        Phone.play("r s s");
        assertEquals(5, GameCanvas.getStage(canvas));
        assertEquals("the chosen option's layer", 0x643C1E, Phone.pixel(30, 20));
        Phone.play("s");
        assertEquals("the (-) text is skipped", 2, GameCanvas.getStage(canvas));
        Phone.play("s");
        // Aiming starts only after the bar has reached its leftmost offset.
        Phone.waitFor(() -> GameCanvas.getTempOffset(canvas) == -GameCanvas.getArcadeArrowMoveSize());
        Phone.aim(-10);
        assertEquals(3, GameCanvas.getStage(canvas));
        // A bar fixed at offset 0 counts as a hit.
        Phone.aim(0);
        assertEquals(71, Phone.frame());
        assertEquals(0xDC1E1E, Phone.pixel(88, 102));
        assertTrue(GameCanvas.useExtendedMenu);

        Phone.play("s s");
        assertEquals("999: back to the arcade", 70, Phone.frame());
        Phone.play("s");
        assertEquals(2, GameCanvas.getStage(canvas));
        // In the second round, each aim moves the chosen option instead of leaving the stage.
        Phone.aim(2);
        Phone.aim(-2);
        assertEquals(3, (int)Phone.<Integer>field("optionIndex"));
        assertFalse(GameCanvas.useExtendedMenu);
        Phone.play("s");
        // an arrow on the result text, as the phone sends it: with no paint of its own the keys stayed locked
        canvas.keyPressed(Phone.UP);
        canvas.serviceRepaints();
        Phone.play("s");
        assertEquals(72, Phone.frame());
    }
}
