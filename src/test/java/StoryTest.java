/*
 * Plays the story from Start, checking the frame and option after each step. A hint text is shown
 * only on the first text frame and the first choice frame, and later frames have none. Each frame
 * draws its background, and a choice can switch layers on. Frames 4 to 6 are visited twice, and
 * the option preselected at each visit depends on the choices made before. Frame 7 leads to the
 * arcade at frame 70, stage 1.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StoryTest
{
    private static void assertAt(int frame, int optionIndex) throws Exception
    {
        assertEquals(frame, Phone.frame());
        assertEquals(optionIndex, (int)Phone.<Integer>field("optionIndex"));
    }

    @Test
    public void storyPlaysTextChoiceLayersVisitsAndEarlierChoiceFrames() throws Exception
    {
        GameCanvas canvas = Phone.mainMenu();
        Phone.choose(0, 10);
        assertAt(0, 0);
        // pendingTextIndex gives the hint shown on the frame; 0 on the first text frame, 2 on the
        // first choice, -1 once hints stop.
        assertEquals("first text frame: hint", 0, (int)Phone.<Integer>field("pendingTextIndex"));
        assertEquals(0x5A4632, Phone.pixel(100, 20));
        Phone.play("s");
        assertAt(1, 0);
        assertEquals("first choice: hint", 2, (int)Phone.<Integer>field("pendingTextIndex"));
        int color = GameCanvas.getCurrentColor(canvas);
        // Moving the option only after the highlight colour has started changing and the text has
        // begun to scroll.
        Phone.waitFor(() -> GameCanvas.getCurrentColor(canvas) != color && GameCanvas.getScrollAmount(canvas) > 0);
        Phone.play("r r r");
        assertAt(1, 1);
        Phone.play("s");
        // Phase 2 is the result text shown after a choice; a further select moves on to the next
        // frame.
        assertEquals("result text", 2, GameCanvas.getPhase(canvas));
        Phone.play("s");
        assertAt(2, 0);
        assertEquals("hints only the first time", -1, (int)Phone.<Integer>field("pendingTextIndex"));
        assertEquals(0x6E6450, Phone.pixel(100, 20));
        Phone.play("s s s");
        assertAt(4, 0);
        // This pixel takes the layer colour that frame 4 switches on.
        assertEquals("C sets the layers", 0xC8B43C, Phone.pixel(25, 35));
        Phone.play("r s s");
        assertAt(5, 0);
        // Frames 4 to 6 form a loop. On the second pass the preselected option differs (5 on 1, 6
        // on 1), so the way out leads to frame 7.
        Phone.play("s s");
        assertAt(6, 2);
        Phone.play("s s");
        assertAt(4, 0);
        Phone.play("s s");
        assertAt(5, 1);
        Phone.play("s s");
        assertAt(6, 1);
        Phone.play("s s");
        assertAt(7, 0);
        Phone.play("s");
        assertAt(70, 0);
        assertEquals(1, GameCanvas.getStage(canvas));
    }
}
