/*
 * Leaves through Exit in the main menu after setting the music fields directly. It then reads the
 * Settings record, a boolean for music on or off followed by an int volume, and checks that
 * loadSettings brings those values back into the fields.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest
{
    @Test
    public void exitClosesTheWindowSavesTheSettingsAndEndsTheMidlet() throws Exception
    {
        GameCanvas canvas = Phone.mainMenu();
        GameCanvas.musicVolume = 3;
        GameCanvas.musicEnabled = false;
        // From Start, one step left wraps around to Exit, the last item.
        Phone.scroll(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> GameCanvas.getDialogOffset(canvas) == 0);
        // The MIDlet's context is gone once notifyDestroyed has run, and destroyApp has saved the
        // settings before that call.
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(Main.currentMidlet) == null);
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertFalse(data.readBoolean());
        assertEquals(3, data.readInt());

        // read at the next start
        GameCanvas.musicVolume = 9;
        GameCanvas.musicEnabled = true;
        GameCanvas.loadSettings();
        assertFalse(GameCanvas.musicEnabled);
        assertEquals(3, GameCanvas.musicVolume);
    }
}
