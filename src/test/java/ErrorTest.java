/*
 * Checks the error screen (state 99) for missing config keys and broken scenario files. Each case
 * runs on a separate copy of the game classes loaded by Game, whose resources can be replaced or
 * removed. The copy's canvas is created on its first reflective call and reused by later calls and
 * field reads on the same Game. Expected messages are compared to the messageText field.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ErrorTest
{
    /** a second copy of the game's classes, whose resources can be replaced (null: missing) */
    private static final class Game
            extends ClassLoader
    {
        /**
         * Only these classes are defined again from their .class bytes, so each Game has its own
         * static state and loads its resources through this loader. Every other class, the
         * emulator's included, comes from the parent.
         */
        private static final List<String> CLASSES = Arrays.asList("GameCanvas", "AClosure", "VectorFont", "TextLoader", "ScenarioFrame", "Main");

        /**
         * Keys are names as Class.getResourceAsStream passes them on, without the leading slash. A
         * null value makes the resource look missing, and an absent key falls back to the real
         * file.
         */
        private final Map<String, byte[]> resources = new HashMap<>();

        private Object canvas;

        Game()
        {
            super(ErrorTest.class.getClassLoader());
        }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
        {
            if(!CLASSES.contains(name))
                return super.loadClass(name, resolve);
            // The per-name lock stops two threads from defining the same class twice, which would
            // throw a LinkageError.
            synchronized(getClassLoadingLock(name))
            {
                Class<?> loaded = findLoadedClass(name);
                if(loaded != null)
                    return loaded;
                try
                {
                    // The class bytes are read through the parent, which finds them on the test
                    // class path.
                    byte[] code = getParent().getResourceAsStream(name + ".class").readAllBytes();
                    return defineClass(name, code, 0, code.length);
                }
                catch(Exception exception)
                {
                    throw new ClassNotFoundException(name, exception);
                }
            }
        }

        public InputStream getResourceAsStream(String name)
        {
            if(!resources.containsKey(name))
                return super.getResourceAsStream(name);
            return resources.get(name) == null ? null : new ByteArrayInputStream(resources.get(name));
        }

        /**
         * Invokes the first public method with this name, with no overload check, so the name must
         * be unique among GameCanvas's public methods. For static methods, invoke ignores the
         * canvas.
         */
        Object call(String method, Object... args) throws Exception
        {
            Class<?> game = loadClass("GameCanvas");
            if(canvas == null)
                canvas = game.getConstructor().newInstance();
            for(java.lang.reflect.Method candidate : game.getMethods())
                if(candidate.getName().equals(method))
                    return candidate.invoke(canvas, args);
            throw new NoSuchMethodException(method);
        }

        /**
         * Static fields read the same even before any canvas exists, because Field.get ignores the
         * object for them.
         */
        Object field(String name) throws Exception
        {
            java.lang.reflect.Field field = loadClass("GameCanvas").getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        }
    }

    /**
     * Encodes each string as writeUTF does, which is the form the resource lines are read back in
     * with readUTF.
     */
    private static byte[] strings(String... strings) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for(String string : strings)
            data.writeUTF(string);
        return bytes.toByteArray();
    }

    @Test
    public void missingConfKeyAtStartStopsTheLoadingOnTheErrorScreen() throws Exception
    {
        Phone.start();
        ByteArrayOutputStream conf = new ByteArrayOutputStream();
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/conf.txt.JUTF"));
        try
        {
            // Copies the real config line by line until readUTF reaches end of file, dropping only
            // the WINNING_AREA_RADIUS entry.
            for(String line = in.readUTF(); ; line = in.readUTF())
                if(!line.startsWith("WINNING_AREA_RADIUS="))
                    new DataOutputStream(conf).writeUTF(line);
        }
        catch(EOFException end) { }
        Game game = new Game();
        game.resources.put("conf.txt.JUTF", conf.toByteArray());
        // This call only creates the copy's canvas, which the thread below is given.
        game.call("getScreenState");
        Class<?> task = game.loadClass("AClosure");
        ((Thread)task.getConstructor(game.loadClass("GameCanvas"), int.class).newInstance(game.canvas, 1)).start();
        Phone.waitFor(() -> game.call("getScreenState").equals(99));
        assertEquals("Can't read WINNING_AREA_RADIUS", game.field("messageText"));
        // The two-second pause gives loading time to continue had the error not stopped it, so a
        // progress of 0 shows that it stopped.
        Thread.sleep(2000);
        assertEquals("no loading after the error", 0, game.field("loadProgress"));
    }

    @Test
    public void errorScreenShowsTheMessageOnWhiteAndAnyKeyQuitsKeepingTheSavedSettings() throws Exception
    {
        GameCanvas canvas = Phone.start();
        // A boolean followed by an int, the layout ExitTest reads back: music on, volume 8.
        byte[] saved = {1, 0, 0, 0, 8};
        RecordStore store = RecordStore.openRecordStore("Settings", true);
        store.addRecord(saved, 0, saved.length);
        store.closeRecordStore();
        Phone.waitFor(() -> GameCanvas.getAnimBaseInterval() > 0);
        // Removing a key and reloading causes the missing-key error on the running canvas.
        canvas.textTable.remove("HELP_FIELD_HEIGHT");
        canvas.loadConfig();
        assertEquals(99, GameCanvas.getScreenState());
        assertEquals(0xFFFFFF, Phone.pixel(0, 0));
        // The message is drawn as two black lines on white: the first 12 pixels above the screen
        // centre, the key name at the centre.
        assertTrue(Phone.shows("Can't read", "/ls_12.font", 0, 88, 102 - 12, 17));
        assertTrue(Phone.shows("HELP_FIELD_HEIGHT", "/ls_12.font", 0, 88, 102, 17));
        canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(Main.currentMidlet) == null);
        // Quitting from the error screen must not overwrite the record stored above.
        assertArrayEquals("no settings chosen: the saved ones stay", saved, RecordStore.openRecordStore("Settings", false).getRecord(1));
    }

    @Test
    public void scenarioErrorsEachShowTheirMessage() throws Exception
    {
        Phone.start();
        String frame = "#000 AI 1 @@ 001";
        Object[][] cases = {
            {null, "Scenario file missing!"},
            {strings(frame, "text", frame, "text"), "Frame 0 already exists!"},
            {strings("#0x0 AI 1 @@ 001", "text"), "Can't parse some numbers at\\#0x0 AI 1 @@ 001"},
            {strings("#000 AI 1 @@ 01", "text"), "Can't parse header at\\#000 AI 1 @@ 01"},
            {strings("#000 AE 1 @@ 000", "text without its result"), "Can't parse header at\\#000 AE 1 @@ 000"},
            {new byte[] {0, 2, (byte)0xC0, 0}, "Can't read frame at\\null"},
            {strings("#000 AI / @@ 001"), "Unknown error.\\-2"},
        };
        for(Object[] scenario : cases)
        {
            // A new Game for each case, so no state from an earlier scenario load carries over.
            Game game = new Game();
            game.resources.put("scenario.txt.JUTF", (byte[])scenario[0]);
            game.call("loadScenario");
            assertEquals(scenario[1], game.field("messageText"));
            assertEquals(99, game.call("getScreenState"));
        }
    }
}
