import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Runs the Main MIDlet in MicroEmulator's headless phone, in the test's own JVM (one game a JVM). */
public final class Phone
{
    /** key codes of MicroEmulator's default phone */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT2 = -7;

    /**
     * All tests in the JVM share one canvas, because the emulator is started only once.
     */
    public static GameCanvas canvas;

    /** starts the MIDlet once and returns its canvas, still on the splash */
    public static GameCanvas start() throws Exception
    {
        if(canvas == null)
        {
            // The system class loader makes the emulator load the test's own GameCanvas, so the
            // cast below works and statics are shared; the record store lives only in memory.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
            waitFor(() -> Main.currentMidlet != null && Display.getDisplay(Main.currentMidlet).getCurrent() != null);
            canvas = (GameCanvas)Display.getDisplay(Main.currentMidlet).getCurrent();
        }
        return canvas;
    }

    /** the music choice: from the start, waits out the loading and opens it */
    public static GameCanvas musicChoice() throws Exception
    {
        start();
        waitFor(() -> GameCanvas.getLoadProgress(canvas) == 100);
        move(SELECT, 3);
        return canvas;
    }

    /** the main menu: from the start, takes the music choice as preselected */
    public static GameCanvas mainMenu() throws Exception
    {
        // Only the first start passes through the music choice; after that the game is expected to
        // be open on the main menu already.
        if(canvas == null)
        {
            musicChoice();
            move(SELECT, 3);
        }
        waitOpen(3);
        return canvas;
    }

    public static void press(int key)
    {
        canvas.keyPressed(key);
        repaint();
    }

    /** repaints and waits for the paint; MicroEmulator's dispatcher may take its pending paint while repaint merges into it, then repaint is asked again */
    public static void repaint()
    {
        try
        {
            canvas.repaint();
        }
        catch(NullPointerException raced)
        {
            canvas.repaint();
        }
        // serviceRepaints returns only after the pending paint has run.
        canvas.serviceRepaints();
    }

    /** presses each key of "s" (select), "l", "r", "u", "d" and "m" (right soft key) */
    public static void play(String keys)
    {
        // The letter's index picks the key, so "r" at index 2 gives RIGHT; an unknown letter gives
        // index -1 and throws.
        for(String key : keys.split(" "))
            press(new int[] {SELECT, LEFT, RIGHT, UP, DOWN, SOFT2}["slrudm".indexOf(key)]);
    }

    /** presses key and waits until the window has closed and opened again on screen state */
    public static void move(int key, int state) throws Exception
    {
        int screen = GameCanvas.getScreenState();
        int offset = GameCanvas.getDialogOffset(canvas);
        press(key);
        // Either the state changes or the dialog starts closing.
        waitFor(() -> GameCanvas.getScreenState() != screen || GameCanvas.getDialogOffset(canvas) < offset);
        waitOpen(state);
    }

    public static void waitOpen(int state) throws Exception
    {
        // State 10 has no dialog, so its offset is not checked there.
        waitFor(() -> GameCanvas.getScreenState() == state && !GameCanvas.inputBlocked
                && (state == 10 || GameCanvas.getDialogOffset(canvas) > 0) && Phone.<Integer>field("menuMode") == 0);
    }

    /** scrolls the menu's icons one step by key and waits until they stand */
    public static void scroll(int key) throws Exception
    {
        press(key);
        waitFor(() -> GameCanvas.getScrollPos(canvas) == GameCanvas.getTargetPos(canvas) && GameCanvas.getScrollOffset(canvas) == 0);
    }

    /** scrolls the menu right to item and selects it, waiting for screen state */
    public static void choose(int item, int state) throws Exception
    {
        // wrapIndex maps the scroll position into 0 to length - 1, and only right steps are taken.
        while(GameCanvas.wrapIndex(GameCanvas.getScrollPos(canvas), GameCanvas.getMenuTexts(canvas).length) != item)
            scroll(RIGHT);
        move(SELECT, state);
    }

    /** from the main menu: starts the story and plays the shortest way to the arcade, frame 70 */
    public static GameCanvas toArcade() throws Exception
    {
        mainMenu();
        choose(0, 10);
        play("s s s s s s s s s s");
        // A step of 0 stops the bars moving, so aim can set offsets that stay; loadConfig rereads
        // the table.
        canvas.textTable.put("ARCADE_ARROW_MOVEMENT_STEP", "0");
        canvas.loadConfig();
        return canvas;
    }

    /** with the bars standing still: puts the swinging bar at offset and fixes it */
    public static void aim(int offset) throws Exception
    {
        // The offset is set again until it has held for 150 ms, since the game's thread may
        // overwrite it.
        waitFor(() -> {
            GameCanvas.setTempOffset(canvas, offset);
            Thread.sleep(150);
            return GameCanvas.getTempOffset(canvas) == offset;
        });
        repaint();
        press(SELECT);
    }

    public static int frame() throws Exception
    {
        return Phone.<ScenarioFrame>field("currentFrame").frameNumber;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Polls every 10 ms and fails after 10 seconds.
        for(long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10))
            if(System.currentTimeMillis() > end)
                fail("timed out");
    }

    /** what paint draws, as 0xRRGGBB pixels of the 176x205 screen */
    public static int[] screen()
    {
        // Painting into an off-screen image checks exactly what paint draws.
        Image image = Image.createImage(176, 205);
        canvas.paint(image.getGraphics());
        return pixels(image);
    }

    public static int pixel(int x, int y)
    {
        // Rows are 176 wide, so pixel(88, 102) is index 102 * 176 + 88 = 18040.
        return screen()[y * 176 + x];
    }

    /** whether text, drawn with font in color at x, y, anchor, is already on the screen just so */
    public static boolean shows(String text, String font, int color, int x, int y, int anchor) throws Exception
    {
        Image image = Image.createImage(176, 205);
        Graphics graphics = image.getGraphics();
        canvas.paint(graphics);
        int[] before = pixels(image);
        // The clip is reset to the full screen, since paint may leave a smaller clip behind.
        graphics.setClip(0, 0, 176, 205);
        graphics.setColor(color);
        new VectorFont(font).drawText(graphics, new TextLoader("/charset.txt.JUTF", true).decode(text), x, y, anchor);
        // If the text is already there, drawing it again changes no pixel.
        return Arrays.equals(before, pixels(image));
    }

    private static int[] pixels(Image image)
    {
        int[] pixels = new int[176 * 205];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 205);
        // Alpha is masked off so colours compare as 0xRRGGBB.
        for(int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xFFFFFF;
        return pixels;
    }

    /** a private field of the canvas, for what the screen shows only as a picture */
    @SuppressWarnings("unchecked")
    public static <T> T field(String name) throws Exception
    {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T)field.get(canvas);
    }
}
