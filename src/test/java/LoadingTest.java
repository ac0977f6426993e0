/*
 * Follows the start-up screens: a splash on white with red at the centre, then the title picture
 * with a bar that fills as loading progresses, then a prompt that appears and disappears until a
 * key is pressed, all in screen state 1.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class LoadingTest
{
    @Test
    public void splashOnWhiteThenTitleWithFillingBarThenBlinkingPrompt() throws Exception
    {
        GameCanvas canvas = Phone.start();
        // The splash shows white at the corner and red at the screen centre.
        Phone.waitFor(() -> Phone.pixel(0, 0) == 0xFFFFFF && Phone.pixel(88, 102) == 0xC82828);
        Phone.waitFor(() -> GameCanvas.getLoadProgress(canvas) >= 25 && GameCanvas.getLoadProgress(canvas) < 100);
        assertEquals("title picture", 0x1E285A, Phone.pixel(0, 0));
        // One pixel inside the bar's left end, 60 pixels left of centre, is already white at 25
        // percent.
        assertEquals("bar filled", 0xFFFFFF, Phone.pixel(88 - 60 + 1, 102 + 4 + 3));
        assertTrue(Phone.shows("Loading...", "/ls_12.font", 0xFFFFFF, 88, 102, 33));
        Phone.waitFor(() -> GameCanvas.getLoadProgress(canvas) == 100);
        // Waiting for the prompt to appear and then to disappear confirms that it blinks.
        Phone.waitFor(() -> Phone.shows("Press any key", "/ls_12.font", 0xFFFFFF, 88, 97, 17));
        Phone.waitFor(() -> !Phone.shows("Press any key", "/ls_12.font", 0xFFFFFF, 88, 97, 17));
        assertEquals(1, GameCanvas.getScreenState());
    }
}
